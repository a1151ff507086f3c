/*
 * Collects the outcome of a finished program run and reports it to the master. On entry it reads
 * the wrapper's stdout and stderr. It then either posts an UnhandledProblemEvent for a nonzero
 * wrapper exit code, rejects the run when there are too many result files, or gathers new files,
 * times, exit code, run info and energy into a RunResult and sends it. While waiting, it serves
 * file requests by hash from the program environment. A FinishedRunEvent, cancel or unhandled
 * problem cleans that environment up and ends in ExecutionEndedState or ErrorState.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.states;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;
import org.meldevio.verifiercloud.transportable.units.energy.Energy;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.program_environment.ProgramEnvironment;
import org.meldevio.verifiercloud.worker.run.program_environment.TooManyResultFilesException;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.Event;
import org.meldevio.verifiercloud.worker.run.state_machine.events.FinishedRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ReleaseEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.RequestFileEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.UnhandledProblemEvent;

public class FinishingRunState extends AbstractState implements State {

  private final Run run;
  private final ProgramEnvironment programEnvironment;
  /**
   * Exit code of the wrapper process around the run, not of the run itself; only zero lets results
   * be collected.
   */
  private final int pythonExitCode;
  private final TimeInterval outerWalltime;
  private final boolean processWasKilled;

  FinishingRunState(
      Run run,
      int pythonExitCode,
      TimeInterval outerWalltime,
      ProgramEnvironment programEnvironment,
      WorkerPartition stateMachine,
      MasterConnection masterConnection,
      HostInformation hostInformation,
      EnergyMeasurement energy,
      boolean processWasKilled,
      Logger logger) {

    super(stateMachine, masterConnection, hostInformation, energy, logger);

    this.outerWalltime = outerWalltime;
    this.run = Preconditions.checkNotNull(run);
    this.pythonExitCode = pythonExitCode;
    this.programEnvironment = Preconditions.checkNotNull(programEnvironment);
    this.processWasKilled = processWasKilled;
  }

  @Override
  public void onEntry() {
    FileContent pythonStdout;
    // A failed read is logged and replaced by empty content, so a missing output file alone does
    // not stop result reporting.
    try {
      pythonStdout = FileUtils.getFileContent(programEnvironment.getStdoutFile());
    } catch (IOException e) {
      getLogger()
          .logf(
              Level.WARNING,
              e,
              "%s when reading output file: %s",
              e.getClass().getSimpleName(),
              e.getMessage());
      pythonStdout = new EmptyFileContent();
    }

    FileContent pythonWarnings;
    try {
      pythonWarnings = FileUtils.getFileContent(programEnvironment.getStderrFile());
    } catch (IOException e) {
      getLogger()
          .logf(
              Level.WARNING,
              e,
              "%s when reading output file: %s",
              e.getClass().getSimpleName(),
              e.getMessage());
      pythonWarnings = new EmptyFileContent();
    }

    // Any nonzero wrapper exit code stops collection. The message holds the code, then stdout,
    // then stderr, each after a blank line, e.g. "Python wrapper's exit code: 1" followed by both
    // outputs. The event's handler below rejects the run as an error.
    if (pythonExitCode != 0) {
      Exception cause =
          new Exception(
              "Python wrapper's exit code: "
                  + pythonExitCode
                  + "\n\n"
                  + pythonStdout.getContent()
                  + "\n\n"
                  + pythonWarnings.getContent()
                  + "\n\n");
      UnhandledProblemEvent event = new UnhandledProblemEvent(cause);
      getStateMachine().addEvent(event);
      return;
    }

    Iterable<FileAtRelativePath> allNewFiles;
    Collection<FileAtRelativePath> filesToReturn;
    TimeInterval wallTime;
    int exitCode;
    ImmutableMap<String, String> runInformation;
    // All reads happen before anything is sent, so an IOException from any of them sends no
    // partial result. The run instead takes the rejection path in process(UnhandledProblemEvent).
    try {
      allNewFiles = programEnvironment.getNewFiles();
      filesToReturn = collectAndFilterResultFiles(allNewFiles);
      wallTime = programEnvironment.getWallTime();
      exitCode = programEnvironment.getExitCode();
      runInformation = programEnvironment.getRunInfo();
    } catch (IOException e) {
      getLogger()
          .logf(
              Level.SEVERE,
              e,
              "%s when reading data output file: %s",
              e.getClass().getSimpleName(),
              e.getMessage());
      Event gotoErrorEvent = new UnhandledProblemEvent(e);
      getStateMachine().addEvent(gotoErrorEvent);
      return;
    } catch (TooManyResultFilesException e) {
      getMasterConnection().rejectRun(run, "Too many result files.", true);
      getStateMachine().addEvent(new FinishedRunEvent());
      return;
    }

    // Energy measurement is stopped only on this success path; the result may be absent and is
    // passed into RunResult as the Optional.
    Optional<Energy> energy = getEnergyMeasurement().stopEnergyMeasurement(getStateMachine());

    RunResult runResult =
        new RunResult(
            run,
            exitCode,
            outerWalltime,
            wallTime,
            runInformation,
            pythonWarnings,
            filesToReturn,
            allNewFiles,
            energy,
            getHostInformation(),
            processWasKilled);
    // No event is posted here. The state stays until a FinishedRunEvent or another event arrives,
    // serving file requests meanwhile.
    getMasterConnection().sendRunResults(run, runResult);
  }

  /**
   * Keeps, in iteration order, the new files that match the run's output file pattern; with no new
   * files it returns an empty list. The RunResult carries this subset and also allNewFiles in
   * full.
   */
  private Collection<FileAtRelativePath> collectAndFilterResultFiles(
      Iterable<FileAtRelativePath> allNewFiles) throws IOException {
    Collection<FileAtRelativePath> files = Lists.newArrayList();
    FileFilter filter = run.getOutputFilePattern();

    for (FileAtRelativePath outputFile : allNewFiles) {
      if (filter.isFileMatched(outputFile)) {
        files.add(outputFile);
      }
    }

    return files;
  }

  /**
   * Completes the caller's future with the new file whose hash matches. On failure the future
   * receives the exception and createErrorState is called directly, so this path skips the
   * rejectRun and cleanUp done in process(UnhandledProblemEvent).
   */
  @Override
  public State process(RequestFileEvent requestFileEvent) {

    HashCode fileHash = requestFileEvent.getFileHash();
    SettableFuture<FileContent> futureFile = requestFileEvent.getFuture();

    try {
      FileContent fileContent = programEnvironment.getNewFile(fileHash);
      futureFile.set(fileContent);
      return this;
    } catch (IOException | FileNotAvailableException e) {
      futureFile.setException(e);
      return createErrorState(e);
    }
  }

  @Override
  public State process(ReleaseEvent releaseEvent) {
    // can be ignored as this state will do its
    // work till it is finished
    return this;
  }

  @Override
  public State process(FinishedRunEvent finishedRunEvent) {
    programEnvironment.cleanUp();
    return createExecutionEndedState();
  }

  /**
   * Cleans up before telling the master. This rejection passes false as its last argument, unlike
   * the other rejections in this class.
   */
  @Override
  public State process(CancelRunEvent cancelRunEvent) {

    programEnvironment.cleanUp();
    getMasterConnection().rejectRun(run, "Run canceled.", false);
    return createExecutionEndedState();
  }

  /**
   * Rejects the run with the cause's message and true as the error flag, cleans up, then lets the
   * base class log and switch to ErrorState.
   */
  @Override
  public State process(UnhandledProblemEvent unhandledProblemEvent) {

    String errorMessage = unhandledProblemEvent.getCause().getMessage();
    getMasterConnection().rejectRun(run, errorMessage, true);
    programEnvironment.cleanUp();
    return super.process(unhandledProblemEvent);
  }

  @Override
  public WorkerPartitionState getState() {
    return WorkerPartitionState.FINISHING_RUN;
  }
}
