/*
 * End state for a run, reporting EXECUTION_STOPPED. A cancel request is logged at INFO and leaves
 * the partition here. Every other event falls through to the base class and leads to the error
 * state.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.states;

import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;

public class ExecutionEndedState extends AbstractState {

  ExecutionEndedState(
      WorkerPartition stateMachine,
      MasterConnection masterConnection,
      HostInformation hostInfo,
      EnergyMeasurement energy,
      Logger logger) {

    super(stateMachine, masterConnection, hostInfo, energy, logger);
  }

  @Override
  public WorkerPartitionState getState() {
    return WorkerPartitionState.EXECUTION_STOPPED;
  }

  /**
   * Returns this same instance rather than a new one, so repeated cancels keep the partition
   * stopped without building any new state.
   */
  @Override
  public State process(CancelRunEvent cancelRunEvent) {
    getLogger().logf(Level.INFO, "CancelRunEvent is processed in ExecutionEndedState.");

    // should not happen, however if the cloud sends us a cancel request we can ignore it, but we
    // should log it
    return this;
  }
}
