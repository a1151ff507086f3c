/*
 * Idle state a partition starts in, reporting INITIALIZING. A PrepareRunEvent moves it to
 * PreparingRunState for the event's run and hands on the file storage, exception handler, cleanup
 * flag and result file limit stored here. A release or cancel before any run goes straight to
 * ExecutionEndedState, and every other event leads to the error state.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.states;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.PrepareRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ReleaseEvent;

public class InitializeExecutionState extends AbstractState {

  /**
   * These four fields are not null-checked here; they are kept only to be passed on to
   * PreparingRunState.
   */
  private final WorkerFileStorage fileStorage;
  private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
  private final boolean suppressCleanup;
  private final int maxRunResultFiles;

  public InitializeExecutionState(
      WorkerFileStorage fileStorage,
      WorkerPartition stateMachine,
      MasterConnection masterConnection,
      HostInformation hostInfo,
      Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
      boolean suppressCleanup,
      int maxRunResultFiles,
      EnergyMeasurement energy,
      Logger logger) {

    super(stateMachine, masterConnection, hostInfo, energy, logger);

    this.fileStorage = fileStorage;
    this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    this.suppressCleanup = suppressCleanup;
    this.maxRunResultFiles = maxRunResultFiles;
  }

  /**
   * Nothing has been prepared yet, so a release needs no cleanup or rejection and simply ends
   * execution.
   */
  @Override
  public State process(ReleaseEvent releaseEvent) {
    return createExecutionEndedState();
  }

  @Override
  public State process(CancelRunEvent cancelRunEvent) {
    return createExecutionEndedState();
  }

  @Override
  public State process(PrepareRunEvent preparationEvent) {
    // Each PrepareRunEvent builds a new PreparingRunState. That state creates its program
    // environment in its constructor but starts the preparation thread only on entry.
    return new PreparingRunState(
        preparationEvent.getRun(),
        fileStorage,
        getStateMachine(),
        getMasterConnection(),
        getHostInformation(),
        uncaughtExceptionHandler,
        suppressCleanup,
        maxRunResultFiles,
        getEnergyMeasurement(),
        getLogger());
  }

  @Override
  public WorkerPartitionState getState() {
    return WorkerPartitionState.INITIALIZING;
  }
}
