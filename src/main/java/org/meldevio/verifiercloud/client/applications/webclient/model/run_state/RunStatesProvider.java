package org.meldevio.verifiercloud.client.applications.webclient.model.run_state;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.meldevio.verifiercloud.client.applications.webclient.api.RunState;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.global.util.system.cache.InstanceProvider;

/**
 * Supplies the current state of each known run and holds the known runs together with their run
 * collection ids.
 */
public interface RunStatesProvider extends InstanceProvider<Map<UUID, RunState>,
      MasterSummaryNotRetrievableException> {

  /**
   * Add a known run.
   * @param pRunId The id of the run.
   * @param pRunCollectionId The run collection the run belongs to.
   */
  public void addKnownRun(UUID pRunId, String pRunCollectionId);

  /**
   * Remove runs from the set of known runs. This function should be called if runs are already
   * finished.
   * @param newFinishedRuns Finished runs that should be removed from the known runs.
   */
  public void removeKnownRuns(Set<UUID> newFinishedRuns);

  /**
   * Remove any known run with the id pRunId.
   * @param pRunId The id of the run.
   */
  public void removeKnownRun(UUID pRunId);

  /**
   * Maps each known run id to the id of its run collection.
   */
  public Map<UUID, String> getRunToRunCollectionMapping();
}
