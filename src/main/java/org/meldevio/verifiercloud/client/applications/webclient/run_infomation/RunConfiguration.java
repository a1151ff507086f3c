/*
 * Describes how a run is configured, apart from the program files: limits, CPU model, extra
 * options, heap size, assertions flag, configuration and specification names, source revision and
 * user. Optional values are absent when not given, and the shown implementations compare against
 * each other through these getters.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Canonical interface to get the run configuration, independent of the way to specify the program argumentFiles.
 */
public interface RunConfiguration {
  Limitations getLimitations();
  Optional<String> getCpuModel();
  ImmutableSet<String> getAdditionalOptions();
  Optional<MemoryUnit> getMaxHeapSize();
  boolean disableJavaAssertions();
  Optional<String> getConfiguration();
  Optional<String> getSpecification();
  SvnRevision getSvnRevision();
  Optional<String> getUserName();
}
