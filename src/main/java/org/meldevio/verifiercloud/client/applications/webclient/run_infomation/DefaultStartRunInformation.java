/*
 * Combines a RunConfiguration with an ArgumentFilesBean and a premium-priority flag into one
 * StartRunInformation. Every configuration getter forwards to the configuration object and each
 * text getter forwards to the files bean, so no value is copied and results follow whatever those
 * objects return. Both objects must be non-null at construction, while the flag is stored as
 * given.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Objects;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Default implementation of {@link StartRunInformation}.
 */
public class DefaultStartRunInformation implements StartRunInformation {
  private final RunConfiguration runConfiguration;
  private final ArgumentFilesBean argumentFiles;
  private final boolean premiumUserPriority;

  /**
   * Fails fast with NullPointerException on a null configuration or files bean, so the forwarding
   * getters never dereference null.
   */
  public DefaultStartRunInformation(final RunConfiguration runConfiguration,
      final ArgumentFilesBean argumentFiles, final boolean premiumUserPriority) {
    super();
    this.runConfiguration = Preconditions.checkNotNull(runConfiguration);
    this.argumentFiles = Preconditions.checkNotNull(argumentFiles);
    this.premiumUserPriority = premiumUserPriority;
  }

  @Override
  public Limitations getLimitations() {
    return runConfiguration.getLimitations();
  }

  @Override
  public Optional<String> getCpuModel() {
    return runConfiguration.getCpuModel();
  }

  @Override
  public ImmutableSet<String> getAdditionalOptions() {
    return runConfiguration.getAdditionalOptions();
  }

  @Override
  public Optional<MemoryUnit> getMaxHeapSize() {
    return runConfiguration.getMaxHeapSize();
  }

  @Override
  public boolean disableJavaAssertions() {
    return runConfiguration.disableJavaAssertions();
  }

  @Override
  public Optional<String> getConfiguration() {
    return runConfiguration.getConfiguration();
  }

  @Override
  public Optional<String> getSpecification() {
    return runConfiguration.getSpecification();
  }

  @Override
  public SvnRevision getSvnRevision() {
    return runConfiguration.getSvnRevision();
  }

  @Override
  public Optional<String> getUserName() {
    return runConfiguration.getUserName();
  }

  @Override
  public Optional<String> getSpecificationText() {
    return argumentFiles.getSpecificationText();
  }

  @Override
  public Optional<String> getPropertyText() {
    return argumentFiles.getPropertyText();
  }

  @Override
  public Optional<String> getErrorWitnessText() {
    return argumentFiles.getErrorWitnessText();
  }

  @Override
  public ImmutableMap<Path, String> getProgramTexts() {
    return argumentFiles.getProgramTexts();
  }

  @Override
  public boolean isPremiumUserPriority() {
    return premiumUserPriority;
  }

  /**
   * Property and witness texts are compared in equals but not hashed; since equals checks every
   * hashed value, equal objects still share a hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getLimitations(), getCpuModel(), getAdditionalOptions(), getMaxHeapSize(),
        disableJavaAssertions(), getConfiguration(), getSpecification(), getSvnRevision(), getUserName(),
        getSpecificationText(), getProgramTexts(), isPremiumUserPriority());
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    // Comparison goes through the interface getters, so an instance can equal any other
    // StartRunInformation, for example a test dummy, holding the same values.
    if (!(other instanceof StartRunInformation)) {
      return false;
    }

    final StartRunInformation that = (StartRunInformation) other;
    return (getPropertyText().equals(that.getPropertyText()))
        && (getErrorWitnessText().equals(that.getErrorWitnessText()))
        && (getLimitations().equals(that.getLimitations())) && (getCpuModel().equals(that.getCpuModel()))
        && (getAdditionalOptions().equals(that.getAdditionalOptions()))
        && (getMaxHeapSize().equals(that.getMaxHeapSize()))
        && (disableJavaAssertions() == that.disableJavaAssertions())
        && (getConfiguration().equals(that.getConfiguration())) && (getSpecification().equals(that.getSpecification()))
        && (getSvnRevision().equals(that.getSvnRevision())) && (getUserName().equals(that.getUserName()))
        && (getSpecificationText().equals(that.getSpecificationText())) && (getProgramTexts().equals(that.getProgramTexts()))
        && (isPremiumUserPriority() == that.isPremiumUserPriority());
  }

  @Override
  public String toString() {
    // Only the configuration's string and the priority label are printed; the specification,
    // property, witness and program texts are left out, which keeps the output short even for
    // large sources.
    return DefaultStartRunInformation.class.getSimpleName() + "[" + runConfiguration + ", "
        + (isPremiumUserPriority() ? "premium user" : "normal User") + "]";
  }
}
