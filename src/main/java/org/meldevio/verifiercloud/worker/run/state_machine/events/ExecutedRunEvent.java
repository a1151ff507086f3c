/*
 * Immutable event carrying the outcome of executing a run: the run, its program environment, the
 * exit value, the wall time, and whether the process was killed. accept passes it to the State
 * overload for this type, which returns the next state. Every field except the boolean must be
 * non-null.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.events;

import com.google.common.base.Preconditions;

import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.run.program_environment.ProgramEnvironment;
import org.meldevio.verifiercloud.worker.run.state_machine.states.State;

public class ExecutedRunEvent implements Event {

  private final Run run;
  private final ProgramEnvironment programEnvironment;
  private final int exitValue;
  private final TimeInterval walltime;
  private final boolean processWasKilled;

  public ExecutedRunEvent(Run run, int exitValue, TimeInterval walltime, boolean processWasKilled,
      ProgramEnvironment programEnvironment) {
    this.run = Preconditions.checkNotNull(run);
    this.programEnvironment = Preconditions.checkNotNull(programEnvironment);
    // Exit values are limited to the 0–255 range of a process exit status; 255 passes, while -1 or
    // 256 throw IllegalArgumentException.
    Preconditions.checkArgument(exitValue >= 0 && exitValue < 256);
    this.exitValue = exitValue;
    this.walltime = Preconditions.checkNotNull(walltime);
    this.processWasKilled = processWasKilled;
  }

  @Override
  public State accept(State state) {
    return state.process(this);
  }

  public Run getRun() {
    return run;
  }

  public int getExitValue() {
    return exitValue;
  }

  public TimeInterval getWalltime() {
    return walltime;
  }

  public boolean wasProcessKilled() {
    return this.processWasKilled;
  }

  public ProgramEnvironment getProgramEnvironment() {
    return programEnvironment;
  }
}
