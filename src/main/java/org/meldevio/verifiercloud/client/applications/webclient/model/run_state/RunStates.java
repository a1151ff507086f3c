/*
 * Answers run state queries by combining a permanent set of runs already seen as FINISHED with a
 * time-limited cache of states computed by a RunStatesProvider. Whenever the cache takes a new
 * value, its FINISHED runs move into the finished set and are dropped from the provider. Later
 * provider computations therefore skip those runs, and getRunState still reports them as FINISHED
 * without consulting the cache.
 */
package org.meldevio.verifiercloud.client.applications.webclient.model.run_state;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.meldevio.verifiercloud.client.applications.webclient.api.RunState;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.global.util.system.cache.OneValueCache;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class RunStates {
  /**
   * Binding names for the initial known runs and the initial finished runs injected into the
   * constructor.
   */
  public static final String KNOWN_RUNS = "knownRuns";
  public static final String KNOWN_FINISHED_RUNS = "knownFinishedRuns";

  private final RunStatesCache cache;
  private final Set<UUID> finishedRuns;

  @Inject
  public RunStates(
      @Named("runStatesCacheValidity") TimeInterval cacheValidity,
      RunStatesProvider provider,
      @Named(KNOWN_RUNS) Map<UUID, String>  initialKnownRuns,
      @Named(KNOWN_FINISHED_RUNS) Set<UUID> initialKnownFinishedRuns) {
    cache = new RunStatesCache(cacheValidity, provider);
    finishedRuns = Sets.newConcurrentHashSet(initialKnownFinishedRuns);
    // Seeds the provider through the cache, which calls invalidate() once for each initial run.
    for (Map.Entry<UUID, String> initialKnownRun : initialKnownRuns.entrySet()) {
      cache.addKnownRun(initialKnownRun.getKey(), initialKnownRun.getValue());
    }
  }

  public void addKnownRun(UUID runId, String runCollectionId) {
    cache.addKnownRun(runId, runCollectionId);
  }

  public Map<UUID, String> getKnownRuns() {
    return cache.getKnownRuns();
  }

  public Set<UUID> getKnownFinishedRuns() {
    // Returns an immutable snapshot, so callers cannot alter the concurrent set.
    return ImmutableSet.copyOf(finishedRuns);
  }

  public void removeKnownRun(UUID runId) {
    cache.removeKnownRun(runId);
    finishedRuns.remove(runId);
  }

  public RunState getRunState(UUID runId) throws MasterSummaryNotRetrievableException {
    // Finished runs are answered from the set without touching the cache or the master.
    if (finishedRuns.contains(runId)) {
      return RunState.FINISHED;
    }

    Map<UUID, RunState> runStates = cache.get();
    RunState runState = runStates.get(runId);

    if (runState != null) {
      return runState;
    }

    // A run that is neither finished nor in the provider's map, such as one never registered or
    // one removed, is reported as UNKNOWN.
    return RunState.UNKNOWN;
  }

  private class RunStatesCache extends OneValueCache<Map<UUID, RunState>,
        MasterSummaryNotRetrievableException> {

    private final RunStatesProvider provider;

    public RunStatesCache(
        TimeInterval cacheValidity,
        RunStatesProvider provider) {
      super(cacheValidity, provider);
      this.provider = Preconditions.checkNotNull(provider);
    }

    @Override
    protected void valueChanged(Map<UUID, RunState> newValue) {
      // filterValues gives a view of the new map's FINISHED entries. These runs are added to
      // finishedRuns before they are removed from the provider, so each one is still reported as
      // FINISHED after it leaves the provider.
      Set<UUID> newFinishedRuns = Maps.filterValues(newValue,
          Predicates.equalTo(RunState.FINISHED)).keySet();
      finishedRuns.addAll(newFinishedRuns);
      provider.removeKnownRuns(newFinishedRuns);
    }

    public void addKnownRun(UUID runId, String runCollectionId) {
      provider.addKnownRun(runId, runCollectionId);
      invalidate();
    }

    public Map<UUID, String> getKnownRuns() {
      return provider.getRunToRunCollectionMapping();
    }

    public void removeKnownRun(UUID runId) {
      // Unlike addKnownRun, this removal is not followed by a call to invalidate().
      provider.removeKnownRun(runId);
    }
  }
}
