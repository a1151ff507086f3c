/*
 * Reports ERROR and overrides no event handler. Any further event is therefore logged at SEVERE
 * and answered with another ErrorState, so once a partition gets here it only moves between error
 * states.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.states;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;

public class ErrorState extends AbstractState implements State {

  ErrorState(
      WorkerPartition stateMachine,
      MasterConnection masterConnection,
      HostInformation hostInfo,
      EnergyMeasurement energy,
      Logger logger) {

    // Keeps no state of its own; all collaborators live in the base class.
    super(stateMachine, masterConnection, hostInfo, energy, logger);
  }

  @Override
  public WorkerPartitionState getState() {
    return WorkerPartitionState.ERROR;
  }
}
