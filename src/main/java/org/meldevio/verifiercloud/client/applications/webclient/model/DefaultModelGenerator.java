/*
 * Builds the key-value models that the web client's views render for the runs page, for one run's
 * state and for the help page. Each public method starts from getPathModel, which puts a "paths"
 * entry holding the URIs of the client's endpoints. The method then adds one page-specific entry
 * and builds an immutable map. The help model exposes a configuration map that the constructor
 * assembles once from the injected limits and patterns. The run state model asks RunStates for the
 * current state, and that call can fail when the master summary is unavailable.
 */
package org.meldevio.verifiercloud.client.applications.webclient.model;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriInfo;

import org.meldevio.verifiercloud.client.applications.webclient.api.RunState;
import org.meldevio.verifiercloud.client.applications.webclient.model.run_state.RunStates;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.AbstractRunConfiguration;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.form_format.FormArgumentFilesBean;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans.AbstractSvnRevisionBean;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DefaultModelGenerator implements ModelGenerator {

  private final RunStates runStates;
  private final ImmutableMap<String, Limitations> preDefinedLimitations;
  private final Map<String, Object> config;

  private static final String BACKEND_PATH = "webclient/";
  private static final String STATIC_CONTENT_PATH = "assets/";

  private final ImmutableSet<String> submitOptions;
  private final Optional<URI> basePath;
  private final Optional<URI> staticContentBasePath;

  @Inject
  public DefaultModelGenerator(RunStates pRunStates,
      @Named("coresRequirementLimitation") int maxCoreLimitation,
      @Named("memoryRequirementLimitation") MemoryUnit maxMemoryLimitation,
      @Named("timeLimitation") TimeInterval maxTimeLimitation,
      @Named("preDefinedLimitations") ImmutableMap<String, Limitations> preDefinedLimitations,
      @Named("configAndSpecPattern") String configAndSpecPattern,
      @Named("allowedRevisionsAndBranches") ImmutableSet<SvnRevisionPattern> allowedRevisions,
      @Named("url") Optional<URI> basePath,
      @Named("staticContentUrl") Optional<URI> staticContentBasePath) {
    runStates = Preconditions.checkNotNull(pRunStates);
    this.preDefinedLimitations = Preconditions.checkNotNull(preDefinedLimitations);
    // Computed once at construction; Pattern.compile throws PatternSyntaxException here if the
    // configured pattern is not a valid regular expression.
    config = createConfig(maxCoreLimitation,
        Preconditions.checkNotNull(maxMemoryLimitation),
        Preconditions.checkNotNull(maxTimeLimitation),
        Preconditions.checkNotNull(preDefinedLimitations),
        Pattern.compile(Preconditions.checkNotNull(configAndSpecPattern)),
        Preconditions.<Set<SvnRevisionPattern>>checkNotNull(allowedRevisions));
    // Union of the form file options and the run configuration options; ImmutableSet keeps only
    // the first occurrence of any duplicate description.
    submitOptions = ImmutableSet.<String>builder()
        .addAll(FormArgumentFilesBean.getOptionsDescription())
        .addAll(AbstractRunConfiguration.getOptionsDescription())
        .build();
    this.basePath = Preconditions.checkNotNull(basePath);
    this.staticContentBasePath = Preconditions.checkNotNull(staticContentBasePath);
  }

  private static Map<String, Object> createConfig(int maxCoreLimitation,
      MemoryUnit maxMemoryLimitation,
      TimeInterval maxTimeLimitation,
      Map<String, Limitations> preDefinedLimitations,
      Pattern configAndSpecPattern,
      Set<SvnRevisionPattern> allowedRevisions) {
    // The keys are readable labels listed under "configuration" in the help model;
    // ImmutableMap.Builder rejects null values, and the int core limit is boxed.
    return ImmutableMap.<String, Object>builder()
        .put("Maximum core limitation", maxCoreLimitation)
        .put("Maximum memory limitation", maxMemoryLimitation)
        .put("Maximum time limitation", maxTimeLimitation)
        .put("Pre defined limitations", preDefinedLimitations)
        .put("Usable configurations and specifications", configAndSpecPattern)
        .put("Allowed svn revisions", allowedRevisions)
        .build();
  }


  @Override
  public Map<String, Object> getRunsModel(UriInfo request) {
    // The default limits are the first entry of the predefined limitations in ImmutableMap's
    // insertion order; an empty map makes get(0) throw IndexOutOfBoundsException.
    Limitations defaultLimits = preDefinedLimitations.values().asList().get(0);
    // Absent memory and core limits fall back to one gigabyte and one core, so a Limitations that
    // sets only a time limit yields time, 1 GB and 1 core.
    Map<String, Object> defaultLimitsMapping = ImmutableMap.<String, Object>of("time",
        defaultLimits.getTimeLimit(),
        "memory",
        defaultLimits.getMemoryLimit().or(MemoryUnit.gigabyte(1)),
        "cores",
        defaultLimits.getProcessorLimit().or(1));
    return getPathModel(request)
        .put("defaultLimit", defaultLimitsMapping)
        .build();
  }

  @Override
  public Map<String, Object> getRunStateModel(UriInfo request, UUID runID)
      throws MasterSummaryNotRetrievableException {
    // The lookup may reach the master through the run state cache, and its exception propagates
    // unchanged to the caller.
    RunState state = runStates.getRunState(runID);

    Map<String, Object> runMapping = ImmutableMap.<String, Object>of("id", runID, "state", state);
    return getPathModel(request)
        .put("run", runMapping)
        .build();
  }

  @Override
  public Map<String, Object> getHelpModel(UriInfo request) {
    // RunState.values() lists every state so that the help page can describe all of them.
    Map<String, Object> helpMapping = ImmutableMap.<String, Object>of(
        "submitOptions", submitOptions,
        "toolDownloadOptions", AbstractSvnRevisionBean.getOptionsDescription(),
        "runStates", RunState.values(),
        "configuration", config);
    return getPathModel(request)
        .put("help", helpMapping)
        .build();
  }

  /**
   * Returns an open builder that already holds "paths", so each caller adds its own entry and
   * builds; adding "paths" a second time would make build() throw.
   */
  private ImmutableMap.Builder<String, Object> getPathModel(UriInfo request) {
    URI webclientPath;
    URI staticContentPath;

    // The configured URIs are used only when both are present; if just one is set, both paths are
    // derived from the request instead.
    if (basePath.isPresent() && staticContentBasePath.isPresent()) {
      webclientPath = basePath.get();
      staticContentPath = staticContentBasePath.get();
    } else {
      URI basePath = request.getBaseUri();
      staticContentPath = basePath.resolve(STATIC_CONTENT_PATH);
      webclientPath = basePath.resolve(BACKEND_PATH);
    }

    URI runsPath = webclientPath.resolve("runs/");
    URI helpPath = webclientPath.resolve("help/");
    URI masterSummary = webclientPath.resolve("master/info");
    URI tool = webclientPath.resolve("tool/");

    Map<String, URI> paths = ImmutableMap.<String, URI>builder()
        .put("runs", runsPath)
        .put("help", helpPath)
        .put("webclient", webclientPath)
        .put("staticContent", staticContentPath)
        .put("masterSummary", masterSummary)
        .put("tool", tool)
        .build();

    return ImmutableMap.<String, Object>builder().put("paths", paths);
  }
}
