/*
 * Repeats every RunConfiguration getter and adds the texts of the input files and a priority flag,
 * giving everything needed to start a run in one object. DefaultStartRunInformation fills it by
 * forwarding to a RunConfiguration and an ArgumentFilesBean, while DummyStartRunInformation holds
 * fixed values for tests.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Canonical interface to get all run configuration and argumentFiles.
 */
public interface StartRunInformation {
  Limitations getLimitations();
  Optional<String> getCpuModel();
  ImmutableSet<String> getAdditionalOptions();
  Optional<MemoryUnit> getMaxHeapSize();
  boolean disableJavaAssertions();
  Optional<String> getConfiguration();
  Optional<String> getSpecification();
  SvnRevision getSvnRevision();
  Optional<String> getUserName();
  Optional<String> getSpecificationText();
  Optional<String> getPropertyText();
  Optional<String> getErrorWitnessText();
  /**
   * Maps each program file path to its text.
   */
  ImmutableMap<Path, String> getProgramTexts();
  boolean isPremiumUserPriority();
}
