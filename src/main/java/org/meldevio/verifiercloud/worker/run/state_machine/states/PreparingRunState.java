/*
 * Builds the program environment for a run on a separate thread while the state machine keeps
 * handling events. The thread starts on entry. When done it posts RunPreparedEvent to move to
 * ProcessingRunState, StoppedEvent if a cancel or release came first, or UnhandledProblemEvent on
 * failure. Cancel and release only set the flag, record a rejection message and interrupt the
 * thread. The StoppedEvent the thread then posts triggers cleanup, the rejection to the master and
 * the switch to ExecutionEndedState.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.states;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Verify;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.program_environment.ProgramEnvironment;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.Event;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ReleaseEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.RunPreparedEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.StoppedEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.UnhandledProblemEvent;

public class PreparingRunState extends AbstractState implements State {

  private final Run run;
  private final ProgramEnvironment programEnvironment;

  // canceledOrReleased is an AtomicBoolean as it is accessed by two threads: the state machine
  // sets it, the preparation thread reads it to decide which event to send when it is done.
  private final AtomicBoolean canceledOrReleased = new AtomicBoolean(false);

  /**
   * Set by cancel, release or an unhandled problem; process(StoppedEvent) requires it to be
   * present before rejecting the run.
   */
  private volatile Optional<String> rejectionMessage = Optional.absent();
  /**
   * Passed as the rejection's error flag; it stays false on the cancel and release paths.
   */
  private volatile boolean error = false;
  private final Thread calculationThread;

  public PreparingRunState(
      Run run,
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

    this.run = Preconditions.checkNotNull(run);
    this.programEnvironment =
        new ProgramEnvironment(
            getLogger(),
            run,
            fileStorage,
            stateMachine.getReservedMemory(),
            stateMachine.getReservedProcessors(),
            suppressCleanup,
            maxRunResultFiles);

    PreparingRunRunnable runnable = new PreparingRunRunnable();
    // Created here but started only in onEntry, after this state is fully built; the thread is
    // named, for example, "PreparingRunState-Thread".
    calculationThread = new Thread(runnable, getClass().getSimpleName() + "-Thread");
    calculationThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
  }

  @Override
  public void onEntry() {
    calculationThread.start();
  }

  @Override
  public State process(RunPreparedEvent runPreparedEvent) {
    // The program environment is handed on to ProcessingRunState, and this state does not clean it
    // up on this path.
    return new ProcessingRunState(
        programEnvironment,
        run,
        getStateMachine(),
        getMasterConnection(),
        getHostInformation(),
        getEnergyMeasurement(),
        getLogger());
  }

  @Override
  public State process(UnhandledProblemEvent unhandledProblemEvent) {

    // stop the preparation thread before cleaning up its program environment
    calculationThread.interrupt();

    String message = unhandledProblemEvent.getCause().getMessage();
    this.rejectionMessage = Optional.of(message);
    this.error = true;

    programEnvironment.cleanUp();

    return super.process(unhandledProblemEvent);
  }

  @Override
  public State process(CancelRunEvent abortRunEvent) {
    // The state stays current so that the thread's later StoppedEvent is handled here. The flag is
    // set before the interrupt, so the thread reads it once the interrupt stops its work.
    canceledOrReleased.set(true);
    calculationThread.interrupt();
    rejectionMessage = Optional.of("Run aborted.");

    return this;
  }

  @Override
  public State process(ReleaseEvent releaseEvent) {
    // If a user releases the worker by logging in, this is like sending a Run Cancel event.
    canceledOrReleased.set(true);
    this.rejectionMessage = Optional.of("User logged in.");

    calculationThread.interrupt();

    return this;
  }

  /**
   * Only the preparation thread posts this event, and only after a cancel or release has set the
   * flag; those handlers also record the message that Verify checks.
   */
  @Override
  public State process(StoppedEvent stoppedEvent) {
    programEnvironment.cleanUp();

    Verify.verify(rejectionMessage.isPresent());
    getMasterConnection().rejectRun(run, rejectionMessage.get(), error);

    return createExecutionEndedState();
  }

  @Override
  public WorkerPartitionState getState() {
    return WorkerPartitionState.PREPARING_RUN;
  }

  private class PreparingRunRunnable implements Runnable {

    @Override
    public void run() {
      Path workingDir = SystemInformationUtils.getWorkingDir();

      try {
        // If creation fails after a cancel or release, the exception is swallowed and the run
        // still ends through StoppedEvent; otherwise an UnhandledProblemEvent is posted and the
        // thread returns.
        programEnvironment.createProgramEnviroment(workingDir);
      } catch (FileNotAvailableException | IOException e) {
        sendUnhandledproblemIfUserNotCanceledOrReleased(e);
        if (!canceledOrReleased.get()) {
          return;
        }
      }

      Event event;
      // The flag is read only after creation finishes, so a cancel that arrives during creation
      // still yields StoppedEvent instead of RunPreparedEvent.
      if (canceledOrReleased.get()) {
        event = new StoppedEvent();
      } else {
        event = new RunPreparedEvent();
      }

      getStateMachine().addEvent(event);
    }

    private void sendUnhandledproblemIfUserNotCanceledOrReleased(Exception cause) {
      if (!canceledOrReleased.get()) {
        Event goToErrorEvent = new UnhandledProblemEvent(cause);
        getStateMachine().addEvent(goToErrorEvent);
      }
    }
  }
}
