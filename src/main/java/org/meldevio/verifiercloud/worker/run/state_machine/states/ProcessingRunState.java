/*
 * Runs one verification run as an external process on its own worker thread and turns the outcome
 * into state-machine events. onEntry starts the thread. The thread launches the process with the
 * environment's command, working directory and redirected output, arms a timer at the time limit
 * plus an offset, and blocks in waitFor. Cancel, release, problem events and the timer all call
 * stopExecution, which sets a flag and interrupts the thread. If the canceled flag is set, the
 * thread rejects the run and posts a StoppedEvent; otherwise it posts an ExecutedRunEvent, which
 * leads to FinishingRunState.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.states;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Verify;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.program_environment.ProgramEnvironment;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ExecutedRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ReleaseEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.StoppedEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.UnhandledProblemEvent;

/**
 * State during that the executor runs.
 */
public class ProcessingRunState extends AbstractState implements State {
  /**
   * Grace added to the run's time limit before the timer stops the process; a 15-minute limit arms
   * the timer at 16 minutes.
   */
  private static final TimeInterval TIMEOUT_OFFSET = TimeInterval.minutes(1L);

  private final Run run;
  private final ProgramEnvironment programEnvironment;
  /**
   * Assigned in onEntry, and stopExecution interrupts it, so the stopping events assume onEntry
   * has already run.
   */
  private Thread thread;
  /**
   * Tells a deliberate interrupt apart from any other; without it the wait loop simply resumes
   * waitFor.
   */
  private final AtomicBoolean stopped = new AtomicBoolean(false);
  /**
   * Chooses the reject-and-clean-up exit over reporting a result. The timer sets only stopped, so
   * a timeout still ends in an ExecutedRunEvent with the killed flag.
   */
  private final AtomicBoolean canceled = new AtomicBoolean(false);
  /**
   * Text sent with rejectRun. Each path that sets canceled also sets this first, which the Verify
   * check in the worker thread relies on.
   */
  private volatile Optional<String> rejectionMessage = Optional.absent();
  /**
   * Set only for unhandled problems and passed to rejectRun.
   */
  private volatile boolean error = false;

  ProcessingRunState(final ProgramEnvironment pProgramEnvironment, final Run pRun,
      final WorkerPartition pStateMachine, final MasterConnection pMasterConnection, final HostInformation pHostInfo,
      EnergyMeasurement pEnergy, final Logger pLogger) {
    super(pStateMachine, pMasterConnection, pHostInfo, pEnergy, pLogger);
    programEnvironment = Preconditions.checkNotNull(pProgramEnvironment);
    run = Preconditions.checkNotNull(pRun);
  }

  @Override
  public void onEntry() {
    // execute the executor
    final Runnable runnable = new ProcessingRunRunnable();
    thread = new Thread(runnable, getClass().getSimpleName() + "-" + run + "-Thread");
    thread.start();
  }

  @Override
  public State process(final ExecutedRunEvent pEvent) {
    final int exitValue = pEvent.getExitValue();
    final TimeInterval walltime = pEvent.getWalltime();
    // The exit value, the measured wall time and the kill flag from the worker thread are carried
    // into the finishing state.
    return new FinishingRunState(run, exitValue, walltime,
        programEnvironment, getStateMachine(), getMasterConnection(),
        getHostInformation(), getEnergyMeasurement(), pEvent.wasProcessKilled(),
        getLogger());
  }

  @Override
  public State process(UnhandledProblemEvent pEvent) {
    // The canceled flag, the message and the error flag are set before the interrupt, so the
    // worker thread sees them as soon as it wakes.
    canceled.set(true);
    String message = pEvent.getCause().getMessage();
    rejectionMessage = Optional.<String>of(message);
    error = true;
    stopExecution();
    // Unlike cancel and release, which stay here until StoppedEvent arrives, this hands the
    // transition to the superclass right away.
    return super.process(pEvent);
  }

  @Override
  public State process(final CancelRunEvent pEvent) {
    canceled.set(true);
    rejectionMessage = Optional.<String>of("Run aborted.");
    stopExecution();
    // Stays in this state; the transition happens when the worker thread posts its StoppedEvent
    // after rejecting the run.
    return this;
  }

  @Override
  public State process(final ReleaseEvent pEvent) {
    canceled.set(true);
    rejectionMessage = Optional.<String>of("User logged in.");
    stopExecution();
    return this;
  }

  @Override
  public State process(final StoppedEvent pEvent) {
    return createExecutionEndedState();
  }

  @Override
  public WorkerPartitionState getState() {
    return WorkerPartitionState.PROCESSING_RUN;
  }

  private void stopExecution() {
    stopped.set(true);
    // The flag is set before the interrupt so that the catch block in the worker thread already
    // reads it as true.
    thread.interrupt();
  }

  private class ProcessingRunRunnable implements Runnable {
    /**
     * A daemon timer, so a pending kill task does not keep the JVM alive; it is cancelled on each
     * exit after the process has started.
     */
    private final Timer timer = new Timer(true);

    @Override
    public void run() {
      // build the execution command
      final String[] command = programEnvironment.buildExecutorCommand();

      // build and configure the process
      final ProcessBuilder processBuilder = new ProcessBuilder(command);
      processBuilder.directory(programEnvironment.getWorkingDir().toFile());
      processBuilder.redirectOutput(programEnvironment.getStdoutFile().toFile());
      processBuilder.redirectError(programEnvironment.getStderrFile().toFile());

      // set the environment variables
      programEnvironment.updateEnvironment(processBuilder.environment());

      // start the process and get the start time
      final Process process;
      final long startTimeNanos;
      try {
        // Start the process
        getLogger()
            .logf(Level.FINER, "Executing %s with: %s", run,
                Joiner.on(' ').join(command));
        process = processBuilder.start();
        // The timer is armed only once start succeeded, so a failed launch leaves nothing
        // scheduled.
        startTimeOutTimer();
      } catch (IOException e) {
        // something went wrong
        getStateMachine().addEvent(new UnhandledProblemEvent(e));
        // The posted problem event makes this state interrupt the thread, which is already
        // returning.
        return;
      }

      // wait until the process has terminated
      int exitValue = -1;
      boolean processWasKilled = false;
      boolean stillRunning = true;
      // The clock starts after launch and timer setup, so launch time is not counted in the
      // reported wall time.
      startTimeNanos = System.nanoTime();

      // An interrupt without stopped set leaves stillRunning true and waits again.
      while (stillRunning) {
        try {
          // Wait until the process is finished
          exitValue = process.waitFor();
          timer.cancel();
          stillRunning = false;
        } catch (InterruptedException e) {
          // this thread is maybe interrupted while waiting for the process to
          // finish
          if (stopped.get()) {
            timer.cancel();
            // destroy only signals the process; the following loop waits for its exit value and
            // ignores further interrupts, such as a cancel arriving after a timeout.
            process.destroy();
            processWasKilled = true;

            while (true) {
              try {
                exitValue = process.waitFor();
              } catch (InterruptedException e1) {
                continue;
              }

              // if it was canceled, just clean up
              if (canceled.get()) {
                // delete the files
                programEnvironment.cleanUp();
                // notify the master that the aborted run is rejected
                Verify.verify(rejectionMessage.isPresent());
                getMasterConnection().rejectRun(run, rejectionMessage.get(),
                    error);
                // exit properly
                getStateMachine().addEvent(new StoppedEvent());
                return;
              }

              // Reached only when stopped but not canceled, that is, by the timer; the result is
              // then reported with processWasKilled true.
              stillRunning = false;
              // end of running
              break;
            }
          }
        }
      }

      timer.cancel();
      final long endTimeNanos = System.nanoTime();
      // Elapsed nanoseconds; for example, a start at 1,000,000 and an end at 3,500,000 give 2.5
      // ms.
      final TimeInterval actualTime = TimeInterval.nanoseconds(endTimeNanos -
          startTimeNanos);

      // notify the state machine that this process has been executed
      ExecutedRunEvent event = new ExecutedRunEvent(run, exitValue, actualTime,
          processWasKilled, programEnvironment);
      getStateMachine().addEvent(event);
    }

    private void startTimeOutTimer() {
      TimeInterval maxTime = TimeInterval.sum(run.getLimitations()
          .getTimeLimit(), TIMEOUT_OFFSET);

      // One-shot task that fires after the time limit plus the offset, in milliseconds.
      timer.schedule(new TimeOverKiller(), maxTime.toMilliseconds());
    }

  }

  /**
   * This timer is activated when the process should be stopped because the
   * time limit is reached.
   *
   */
  private class TimeOverKiller extends TimerTask {
    @Override
    public void run() {
      getLogger().logf(Level.FINE, "Stopping execution of %s because of time" +
          " limitations.", run);
      // Sets stopped but not canceled, so the worker thread reports the killed run instead of
      // rejecting it.
      stopExecution();
    }
  }
}
