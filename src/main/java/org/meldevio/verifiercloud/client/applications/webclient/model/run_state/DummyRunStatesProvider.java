/*
 * Supplies no run states: getInstance returns an empty immutable map, and the add and remove
 * methods do nothing. getRunToRunCollectionMapping returns null, so RunStates.getKnownRuns yields
 * null with this provider.
 */
package org.meldevio.verifiercloud.client.applications.webclient.model.run_state;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.meldevio.verifiercloud.client.applications.webclient.api.RunState;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;

public class DummyRunStatesProvider implements RunStatesProvider {

  @Override
  public Map<UUID, RunState> getInstance() throws MasterSummaryNotRetrievableException {
    return ImmutableMap.of();
  }

  @Override
  public void addKnownRun(UUID runId, String runCollectionId) {
  }

  @Override
  public void removeKnownRuns(Set<UUID> newFinishedRuns) {
  }

  @Override
  public Map<UUID, String> getRunToRunCollectionMapping() {
    return null;
  }

  @Override
  public void removeKnownRun(UUID runId) {
  }
}
