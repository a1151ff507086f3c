/*
 * Fixed-value StartRunInformation for tests, storing every value directly in its own fields
 * instead of delegating. The no-argument constructor fills in a small default run: a one-second
 * time limit, no optional values, a head-of-branch revision and a single C program; the other
 * constructor takes every value explicitly. It does not override equals or hashCode, so two
 * dummies compare by identity even when their values match.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Dummy implementation to simplify testing.
 */
public class DummyStartRunInformation implements StartRunInformation {
  private final Limitations limitations;
  private final Optional<String> cpuModel;
  /**
   * Backs getAdditionalOptions despite its different name.
   */
  private final ImmutableSet<String> additionalProperties;
  private final Optional<MemoryUnit> maxHeapSize;
  private final boolean disableJavaAssertions;
  private final Optional<String> configuration;
  private final Optional<String> specification;
  private final SvnRevision svnRevision;
  private final Optional<String> specificationText;
  private final Optional<String> propertyText;
  private final Optional<String> errorWitnessText;
  private final ImmutableMap<Path, String> programTexts;
  private final boolean premiumUserPriority;

  public DummyStartRunInformation() {
    super();
    // Only the time limit is set explicitly here; the other limits are whatever
    // LimitationsBuilder.from gives for a time interval.
    this.limitations = LimitationsBuilder.from(TimeInterval.seconds(1L)).build();
    this.cpuModel = Optional.absent();
    this.additionalProperties = ImmutableSet.of();
    this.maxHeapSize = Optional.absent();
    this.disableJavaAssertions = false;
    this.configuration = Optional.absent();
    this.specification = Optional.absent();
    this.errorWitnessText = Optional.absent();
    this.svnRevision = new SvnBranchHead("testBranch");
    this.specificationText = Optional.absent();
    this.propertyText = Optional.absent();
    // One source file keyed by its relative path, so tests that iterate program texts get exactly
    // one entry.
    this.programTexts = ImmutableMap.of(Paths.get("test.c"), "test_Content");
    this.premiumUserPriority = false;
  }

  /**
   * Arguments are stored without null checks, so a test can pass null and the matching getter then
   * returns null.
   */
  public DummyStartRunInformation(final Limitations limitations, final Optional<String> cpuModel,
      final ImmutableSet<String> additionalProperties, final Optional<MemoryUnit> maxHeapSize,
      final boolean disableJavaAssertions, final Optional<String> configuration,
      final Optional<String> specification, final SvnRevision svnRevision,
      final Optional<String> specificationText, final Optional<String> propertyText,
      final Optional<String> errorWitnessText, final ImmutableMap<Path, String> programTexts,
      final boolean premiumUserPriority) {
    super();
    this.limitations = limitations;
    this.cpuModel = cpuModel;
    this.additionalProperties = additionalProperties;
    this.maxHeapSize = maxHeapSize;
    this.disableJavaAssertions = disableJavaAssertions;
    this.configuration = configuration;
    this.specification = specification;
    this.errorWitnessText = errorWitnessText;
    this.svnRevision = svnRevision;
    this.specificationText = specificationText;
    this.propertyText = propertyText;
    this.programTexts = programTexts;
    this.premiumUserPriority = premiumUserPriority;
  }

  @Override
  public Limitations getLimitations() {
    return limitations;
  }

  @Override
  public Optional<String> getCpuModel() {
    return cpuModel;
  }

  @Override
  public ImmutableSet<String> getAdditionalOptions() {
    return additionalProperties;
  }

  @Override
  public Optional<MemoryUnit> getMaxHeapSize() {
    return maxHeapSize;
  }

  @Override
  public boolean disableJavaAssertions() {
    return disableJavaAssertions;
  }

  @Override
  public Optional<String> getConfiguration() {
    return configuration;
  }

  @Override
  public Optional<String> getSpecification() {
    return specification;
  }

  @Override
  public SvnRevision getSvnRevision() {
    return svnRevision;
  }

  /**
   * No user name is stored; this always reports absent, whichever constructor was used.
   */
  @Override
  public Optional<String> getUserName() {
    return Optional.absent();
  }

  @Override
  public Optional<String> getSpecificationText() {
    return specificationText;
  }

  @Override
  public Optional<String> getPropertyText() {
    return propertyText;
  }

  @Override
  public Optional<String> getErrorWitnessText() {
    return errorWitnessText;
  }

  @Override
  public ImmutableMap<Path, String> getProgramTexts() {
    return programTexts;
  }

  @Override
  public boolean isPremiumUserPriority() {
    return premiumUserPriority;
  }
}
