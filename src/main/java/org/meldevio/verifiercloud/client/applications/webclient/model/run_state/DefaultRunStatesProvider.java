/*
 * Tracks which run collection each known run belongs to and derives run states from a freshly
 * fetched master summary. The add and remove methods register and drop runs in one shared
 * concurrent map. getInstance fetches the summary, counts active partitions per run collection
 * across all workers, and reads finished-run counts per collection from the scheduler. It then
 * assigns a state to every run currently in the map using those two counts.
 */
package org.meldevio.verifiercloud.client.applications.webclient.model.run_state;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.meldevio.verifiercloud.client.applications.webclient.api.RunState;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.info.master.RunCollectionSummary;
import org.meldevio.verifiercloud.transportable.info.master.SchedulerSummary;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;

public class DefaultRunStatesProvider implements RunStatesProvider {

  private final MasterConnection masterConnection;

  @Inject
  public DefaultRunStatesProvider(MasterConnection pMasterConnection) {
    this.masterConnection = Preconditions.checkNotNull(pMasterConnection);
  }

  /**
   * Shared by all methods; as a ConcurrentHashMap it rejects null run ids or collection ids and
   * can be iterated while it is being modified.
   */
  private final Map<UUID, String> runToRunCollectionMapping = new ConcurrentHashMap<>();

  @Override
  public void addKnownRun(UUID runId, String runCollectionId) {
    // Registering an id twice throws IllegalArgumentException, but only after put has already
    // replaced the earlier collection id.
    String oldVlaue = runToRunCollectionMapping.put(runId, runCollectionId);
    Preconditions.checkArgument(oldVlaue == null);
  }

  @Override
  public void removeKnownRuns(Set<UUID> newFinishedRuns) {
    for (UUID run : newFinishedRuns) {
      // Ids that are not present are ignored, so removing the same set twice has no further
      // effect.
      runToRunCollectionMapping.remove(run);
    }
  }

  @Override
  public void removeKnownRun(UUID runId) {
    runToRunCollectionMapping.remove(runId);
  }

  @Override
  public Map<UUID, String> getRunToRunCollectionMapping() {
    // Returns the live map rather than a copy, so callers see later changes, and any change they
    // make affects state computation.
    return runToRunCollectionMapping;
  }

  @Override
  public Map<UUID, RunState> getInstance() throws MasterSummaryNotRetrievableException {
    return getRunStates();
  }

  private Map<UUID, RunState> getRunStates() throws MasterSummaryNotRetrievableException {
    Map<UUID, RunState> runStates = Maps.newHashMap();

    // checkedGet waits for the summary and reports failure as
    // MasterSummaryNotRetrievableException, which propagates to the caller.
    MasterSummary masterSummary = masterConnection.getMasterSummary().checkedGet();

    ImmutableList<WorkerSummary> workerSummaries = masterSummary.getWorkerSummaries();
    Map<String, Integer> activeRuns = getNumberOfActiveRuns(workerSummaries);

    SchedulerSummary schedulerSummary = masterSummary.getSchedulerSummary();
    Map<String, Integer> finishedRuns = getNumberOfFinishedRuns(schedulerSummary);

    // Every state comes from the single summary fetched above; runs added while this loop runs may
    // or may not be included.
    for (Map.Entry<UUID, String> entry : runToRunCollectionMapping.entrySet()) {
      String runCollectionId = entry.getValue();
      UUID runId = entry.getKey();

      RunState runState = getRunState(runCollectionId, runId, activeRuns, finishedRuns);
      runStates.put(runId, runState);
    }
    return runStates;
  }

  private RunState getRunState(
      String runCollectionId,
      UUID runId,
      Map<String, Integer> activeRuns,
      Map<String, Integer> finishedRuns) {
    // Order of checks: an active partition gives PROCESSING. Otherwise a scheduler count of 0
    // gives PENDING and 1 gives FINISHED. Any other count, or a collection the scheduler does not
    // list, also gives FINISHED. Example: with active {c1=2} and finished {c2=0}, a run in c1 is
    // PROCESSING, in c2 PENDING, in c3 FINISHED.
    if (activeRuns.containsKey(runCollectionId) && activeRuns.get(runCollectionId) > 0) {
      return RunState.PROCESSING;
    } else if (finishedRuns.containsKey(runCollectionId)) {
      int numFinishedRuns = finishedRuns.get(runCollectionId);
      if (numFinishedRuns == 0) {
        return RunState.PENDING;
      } else if (numFinishedRuns == 1) {
        return RunState.FINISHED;
      }
    }
    return RunState.FINISHED;
  }

  private Map<String, Integer> getNumberOfFinishedRuns(SchedulerSummary schedulerSummary) {
    HashMap<String, Integer> finishedRuns = Maps.newHashMap();
    // If a collection id appears twice, the count from its last summary is the one kept.
    for (RunCollectionSummary summary : schedulerSummary.getRunCollections()) {
      String id = summary.getId();
      int numberOfFinishedRuns = summary.getNumberOfFinishedRuns();
      finishedRuns.put(id, numberOfFinishedRuns);
    }
    return finishedRuns;
  }

  /**
   * Counts partitions per run collection over all workers; for example, two workers each holding
   * one c1 partition give {c1=2}. Collections with no partition are absent rather than 0.
   */
  private Map<String, Integer> getNumberOfActiveRuns(ImmutableList<WorkerSummary> workerSummaries) {
    Map<String, Integer> activeRuns = Maps.newHashMap();
    for (WorkerSummary workerSummary : workerSummaries) {
      for (WorkerPartitionInformation partition : workerSummary.getExecutorState().getPartitions()) {
        String runCollectionId = partition.getRunCollectionId();
        if (activeRuns.containsKey(runCollectionId)) {
          Integer oldValue = activeRuns.get(runCollectionId);
          activeRuns.put(runCollectionId, oldValue + 1);
        } else {
          activeRuns.put(runCollectionId, 1);
        }
      }
    }
    return activeRuns;
  }
}
