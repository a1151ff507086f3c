package org.meldevio.verifiercloud.worker.run.state_machine.states;

import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ExecutedRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.FinishedRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.PrepareRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ReleaseEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.RequestFileEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.RunPreparedEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.StoppedEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.UnhandledProblemEvent;

/**
 * Describes the methods a state has to implement.
 */
public interface State {
  /**
   * When called, the state will perform its onEntry activities.
   */
  public void onEntry();

  /**
   * Returns the WorkerPartitionState of this state
   *
   * @return Returns the state
   */
  public WorkerPartitionState getState();

  /**
   * With this, the state is notified that the partition has to be released.
   *
   * @param pEvent The event
   * @return Returns the new state
   */
  public State process(final ReleaseEvent pEvent);

  /**
   * With this, the state is notified that a requested run should be canceled
   *
   * @param pEvent The event
   * @return Returns the new state
   */
  public State process(final CancelRunEvent pEvent);

  /**
   * The state is notified that a run has stopped before it ran totally.
   *
   * @param pEvent The event
   * @return Returns the new state
   */
  public State process(final StoppedEvent pEvent);

  /**
   * The state is notified that a new run has been received which should be
   * prepared from this time on.
   *
   * @param pEvent The received run
   * @return Returns the new state
   */
  public State process(final PrepareRunEvent pEvent);

  /**
   * The state is notified that a run was prepared
   *
   * @param pEvent The prepared run
   * @return Returns the new state
   */
  public State process(final RunPreparedEvent pEvent);

  /**
   * With this the state is notified that the execution of a run has been
   * finished.
   *
   * @param pEvent Stores the information about the executed run
   * @return Returns the new state
   */
  public State process(final ExecutedRunEvent pEvent);

  /**
   * Notifies the state that a required file can now be requested from the
   * master.
   *
   * @param pEvent Certain information about the file to be requested
   * @return Returns the new state
   */
  public State process(final RequestFileEvent pEvent);

  /**
   * Notifies the state that an execution finished.
   *
   * @param pEvent The event
   * @return Returns the state
   */
  public State process(final FinishedRunEvent pEvent);

  /**
   * With this, the state is notified that some unexpected problem occurred.
   *
   * @param pEvent Stores the information that has caused this problem
   * @return Returns the new state
   */
  public State process(final UnhandledProblemEvent pEvent);
}
