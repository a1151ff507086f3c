/*
 * Holds an already parsed run configuration: optional CPU model, configuration and specification
 * names, a set of extra options, an optional heap size, an assertions flag, the user name, and two
 * beans from which the limitations and revision are read on each call. The constructor rejects
 * null for every Optional and bean argument and copies the options into an immutable set without
 * empty entries. equals compares through the RunConfiguration getters, so any implementation with
 * the same values matches, and hashCode uses a subset of those same values. The static helpers
 * supply the help text for the accepted parameters and derive the user name from a servlet
 * request.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.form_format.FormLimitationsBean;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans.FormSvnRevisionBean;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans.SvnRevisionBean;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Class to realize a {@link RunConfiguration} from already parsed values. Empty additional options are dropped.
 */
public class AbstractRunConfiguration implements RunConfiguration {
  /**
   * Parameter names for the run options; most are reused as prefixes in the help text of
   * getOptionsDescription.
   */
  public static final String OPTION = "option";
  public static final String CONFIG = "configuration";
  public static final String SPEC = "specification";
  public static final String CPU_MODEL = "cpuModel";
  public static final String MAX_HEAP_SIZE = "heap";
  public static final String DISABLE_JAVA_ASSERTIONS = "disableJavaAssertions";
  public static final String DISABLE_JAVA_ASSERTIONS_DEFAULT = "false";

  private final Optional<String> cpuModel;
  private final Optional<String> configuration;
  private final Optional<String> specification;
  private final ImmutableSet<String> additionalOptions;
  private final Optional<MemoryUnit> maxHeapSize;
  private final boolean disableJavaAssertions;
  private final LimitationsBean limitationsBean;
  private final SvnRevisionBean svnRevisionBean;
  private final Optional<String> userName;

  @Inject
  public AbstractRunConfiguration(final Optional<String> cpuModel, final Optional<String> configuration,
      final Optional<String> specification, final Set<String> additionalOptions,
      final Optional<MemoryUnit> maxHeapSize, final boolean disableJavaAssertions,
      final LimitationsBean limitationsBean, final SvnRevisionBean svnRevisionBean,
      final Optional<String> userName) {
    this.cpuModel = Preconditions.checkNotNull(cpuModel);
    this.configuration = Preconditions.checkNotNull(configuration);
    this.specification = Preconditions.checkNotNull(specification);
    // Only exactly empty strings are dropped, so whitespace entries stay; the result is an
    // immutable set in the input's iteration order, e.g. {"", "log.level=FINE"} becomes
    // {log.level=FINE}.
    this.additionalOptions = FluentIterable.from(additionalOptions).filter(Predicates.not(Predicates.equalTo(""))).toSet();
    this.maxHeapSize = Preconditions.checkNotNull(maxHeapSize);
    this.disableJavaAssertions = disableJavaAssertions;
    this.limitationsBean = Preconditions.checkNotNull(limitationsBean);
    this.svnRevisionBean = Preconditions.checkNotNull(svnRevisionBean);
    this.userName = Preconditions.checkNotNull(userName);
  }

  /**
   * Read from the bean on each call rather than copied, so the value is whatever the bean returns
   * at that moment.
   */
  @Override
  public Limitations getLimitations() {
    return limitationsBean.getLimitations();
  }

  @Override
  public Optional<String> getCpuModel() {
    return cpuModel;
  }

  @Override
  public ImmutableSet<String> getAdditionalOptions() {
    return additionalOptions;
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
    return svnRevisionBean.getSvnRevision();
  }

  @Override
  public Optional<String> getUserName() {
    return userName;
  }

  /**
   * Heap size and the assertions flag are left out of the hash; that is allowed because equals
   * also checks every hashed value, so equal objects still hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getLimitations(), getCpuModel(), getAdditionalOptions(), getConfiguration(), getSpecification(),
        getSvnRevision(), getUserName());
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof RunConfiguration)) {
      return false;
    }

    final RunConfiguration that = (RunConfiguration) other;
    // Optional values compare by presence and content, so an absent CPU model only equals another
    // absent one.
    return (getLimitations().equals(that.getLimitations())) && (getCpuModel().equals(that.getCpuModel()))
        && (getAdditionalOptions().equals(that.getAdditionalOptions()))
        && (getMaxHeapSize().equals(that.getMaxHeapSize()))
        && (disableJavaAssertions() == that.disableJavaAssertions())
        && (getConfiguration().equals(that.getConfiguration())) && (getSpecification().equals(that.getSpecification()))
        && (getSvnRevision().equals(that.getSvnRevision())) && (getUserName().equals(that.getUserName()));
  }

  @Override
  public String toString() {
    // Absent optionals print as "-" instead of Optional's own absent form.
    return DefaultStartRunInformation.class.getSimpleName() + "[limitations: " + getLimitations() + ", cpu model: "
        + (getCpuModel().isPresent() ? getCpuModel().get() : "-") + ", configuration: "
        + (getConfiguration().isPresent() ? getConfiguration().get() : "-") + ", specification: "
        + (getSpecification().isPresent() ? getSpecification().get() : "-") + ", additional options: "
        + getAdditionalOptions() + ", max heap size: "
        + (getMaxHeapSize().isPresent() ? getMaxHeapSize().get() : "-") + ", disable Java assertions: "
        + disableJavaAssertions() + ", revision: " + getSvnRevision() + ", userName: "
        + (getUserName().isPresent() ? getUserName().get() : "-") + "]";
  }

  /**
   * Own parameters come first, followed by the limitation and then the revision parameter
   * descriptions from the form beans, in that order.
   */
  public static Iterable<String> getOptionsDescription() {
    return ImmutableList.<String> builder()
        .add(CPU_MODEL
            + ": Specifies the CPU model. The run will be executed on a CPU if the given string is substring of its name. Default is no restriction.")
        .add(CONFIG + ": A configuration from the repository (optional), e.g. "
            + CONFIG + "=ldv")
        .add(SPEC + ": A specfication from the repository (optional), e.g. " + SPEC
            + "=Assertion")
        .add(OPTION
            + ": Additional options as key value pairs (e.g. option=log.level=FINE). Can be used more than once. Not all options are allowed (optional).")
        .add(MAX_HEAP_SIZE
            + ": Sets the maximum heap size of the CPAchecker's JVM (optional). If no unit is given bytes are assumed.")
        .add(DISABLE_JAVA_ASSERTIONS + ": Disables Java assertions.")
        .addAll(FormLimitationsBean.getOptionsDescription())
        .addAll(FormSvnRevisionBean.getOptionsDescription())
        .build();
  }

  /**
   * A null request, or one whose getRemoteUser is null because no user is authenticated, yields
   * absent rather than failing.
   */
  protected static Optional<String> extractUserName(final @Nullable HttpServletRequest request) {
    if (request == null) {
      return Optional.absent();
    }

    return Optional.fromNullable(request.getRemoteUser());
  }
}
