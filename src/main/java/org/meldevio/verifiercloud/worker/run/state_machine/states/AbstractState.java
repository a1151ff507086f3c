/*
 * Base for the worker partition states. It holds the state machine, master connection, host
 * information, energy measurement and logger that every state shares. Each event is answered by
 * logging at SEVERE and returning a fresh ErrorState. Subclasses override only the events they
 * accept and inherit this error transition for the rest; some clean up first and then call the
 * super method to reach the error state. Each state builds its successor from these same
 * collaborators, so one set of them follows a run through all its states.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.states;

import com.google.common.base.Preconditions;

import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ExecutedRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.FinishedRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.PrepareRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ReleaseEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.RequestFileEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.RunPreparedEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.StoppedEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.UnhandledProblemEvent;

public abstract class AbstractState implements State {

  private final Logger logger;

  private final MasterConnection masterConnection;
  private final HostInformation hostInformation;
  private final WorkerPartition stateMachine;
  private final EnergyMeasurement energyMeasurement;

  /**
   * A null collaborator fails here with a NullPointerException, so the getters below never return
   * null.
   */
  AbstractState(
      WorkerPartition stateMachine,
      MasterConnection masterConnection,
      HostInformation hostInformation,
      EnergyMeasurement energyMeasurement,
      Logger logger) {

    this.stateMachine = Preconditions.checkNotNull(stateMachine);
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.hostInformation = Preconditions.checkNotNull(hostInformation);
    this.energyMeasurement = Preconditions.checkNotNull(energyMeasurement);
    this.logger = Preconditions.checkNotNull(logger);
  }

  MasterConnection getMasterConnection() {
    return masterConnection;
  }

  WorkerPartition getStateMachine() {
    return stateMachine;
  }

  HostInformation getHostInformation() {
    return hostInformation;
  }

  Logger getLogger() {
    return logger;
  }

  EnergyMeasurement getEnergyMeasurement() {
    return energyMeasurement;
  }

  /**
   * Default entry action does nothing; states that start work on entry, such as preparing the
   * environment or sending results, override it.
   */
  @Override
  public void onEntry() {
    // nothing to do
  }

  @Override
  public State process(ReleaseEvent releaseEvent) {
    return createErrorState(releaseEvent);
  }

  @Override
  public State process(CancelRunEvent cancelRunEvent) {
    return createErrorState(cancelRunEvent);
  }

  @Override
  public State process(StoppedEvent stoppedEvent) {
    return createErrorState(stoppedEvent);
  }

  @Override
  public State process(PrepareRunEvent preparationEvent) {
    return createErrorState(preparationEvent);
  }

  @Override
  public State process(RunPreparedEvent runPreparedEvent) {
    return createErrorState(runPreparedEvent);
  }

  @Override
  public State process(ExecutedRunEvent executedRunEvent) {
    return createErrorState(executedRunEvent);
  }

  @Override
  public State process(RequestFileEvent requestFileEvent) {
    return createErrorState(requestFileEvent);
  }

  @Override
  public State process(FinishedRunEvent finishedRunEvent) {
    return createErrorState(finishedRunEvent);
  }

  @Override
  public State process(UnhandledProblemEvent unhandledProblemEvent) {
    return createErrorState(unhandledProblemEvent);
  }

  /**
   * Takes Object rather than an event, so callers can pass an exception as the cause; its toString
   * ends up in the log line. Each call returns a new ErrorState that reuses this state's
   * collaborators.
   */
  ErrorState createErrorState(Object event) {
    logger.logf(Level.SEVERE, "Change to error state initated by %s.", event);
    return new ErrorState(
        stateMachine, masterConnection, getHostInformation(), energyMeasurement, logger);
  }

  /**
   * Builds the end state that reports EXECUTION_STOPPED, which the subclasses' cancel, release and
   * finish paths lead to.
   */
  State createExecutionEndedState() {
    return new ExecutionEndedState(
        stateMachine, masterConnection, getHostInformation(), energyMeasurement, logger);
  }
}
