/*
 * Handles the "run" shell command by choosing a run-collection builder from the first argument
 * ("trivial", "cpachecker", or "wc" followed by a file name), building the collection, sending it
 * to the master and then blocking until every run has reported back. process picks the builder,
 * createAndSendRunCollection creates and submits the collection and hands the returned futures to
 * the results command, and waitForResults counts their completions down on a latch. Builder setup
 * failures are printed to the console and end the command without sending anything, while an
 * unknown option or a missing wc file name throws CommandParseException.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.run_builders.MultiFileRunCollectionBuilder;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionBuilder;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.client.run_builders.TrivialTestRunCollectionBuilder;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.RequirementsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.AllFileFilter;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class RunCollectionCreationShellCommand extends AbstractShellCommand {
  
  /**
   * Relative output file name handed to each of the three builders this command creates.
   */
  protected static final RelativePath OUTPUT_FILE_NAME = StringRelativePath.from("output.txt");
  
  private final MasterConnection masterConnection;
  private final ClientFileStorage clientFileStorage;
  private final UserConsole console;
  private final ResultsShellCommand resultCommand;
  
  public RunCollectionCreationShellCommand(final MasterConnection masterConnection, 
      final ResultsShellCommand resultCommand, final ClientFileStorage clientFileStorage,
      final UserConsole console) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.resultCommand = Preconditions.checkNotNull(resultCommand);
    this.clientFileStorage = Preconditions.checkNotNull(clientFileStorage);
    this.console = Preconditions.checkNotNull(console);
  }

  @Override
  public String getCommandName() {
    return "run";
  }
  
  @Override
  public ImmutableMap<String, String> argumentDescription() {
    return new ImmutableMap.Builder<String, String>()
        .put("type", "Type of run collection to be created and started.").build();
  }

  @Override
  public void process(final String rawCommand, final Iterator<String> remainingTokens) throws CommandParseException {
    // The first argument selects the kind of run collection, compared by exact, case-sensitive
    // string equality.
    final String testSet = remainingTokens.next();
    // Every branch below either assigns the builder, returns or throws, so it is never null when
    // createAndSendRunCollection is reached.
    RunCollectionBuilder<RunCollectionCreationException> runCollectionBuilder = null;
    if (testSet.equals("trivial")) {
      runCollectionBuilder = new TrivialTestRunCollectionBuilder(OUTPUT_FILE_NAME);
    } else if(testSet.equals("cpachecker")) {      
      try {
        runCollectionBuilder = cpachecker();
      } catch (RunCollectionCreationException e) {
        console.println(e.getLocalizedMessage());
        // The error has already been printed, so the command ends here without sending anything to
        // the master.
        return;
      }
    } else if (testSet.equals("wc")) {
      // A missing file name for wc is a parse error, unlike problems with the file itself, which
      // wc reports through RunCollectionCreationException.
      if(!remainingTokens.hasNext()) {
        throw new CommandParseException("Option 'wc' expects a parameter.");
      }
      try {
        runCollectionBuilder = wc(remainingTokens.next());
      } catch (RunCollectionCreationException e) {
        console.println(e.getLocalizedMessage());
        return;
      }
    } else {
      throw new CommandParseException("Option '" + testSet + "' unknown.");
    }
    
    createAndSendRunCollection(runCollectionBuilder);    
  }

  /**
   * Works in two phases: a creation failure is printed and returns before any network call, and
   * only a successfully built collection is sent.
   */
  private void createAndSendRunCollection(final RunCollectionBuilder<RunCollectionCreationException> runCollectionBuilder) {
    RunCollection runCollection;
    try {
      runCollection = runCollectionBuilder.createRunCollection();
    } catch (RunCollectionCreationException e) {
      console.println("Cannot create Task because: " + e.getMessage());
      return;
    }

    try {
      // The master returns one future per run, and the size of this list sets the latch count in
      // waitForResults.
      List<CheckedFuture<RunResult, RunCanceledException>> resultFutures = masterConnection.sendRunCollection(runCollection, false);
      // The futures are registered with the results command before the blocking wait, so they are
      // handed over even if that wait is interrupted.
      resultCommand.addResultFutres(runCollection, resultFutures);
      waitForResults(resultFutures);
    } catch (InsufficientRightsException e) {
      console.println("Error: " + e.getMessage());
    }
  }

  /**
   * Blocks the calling thread until every future has completed, whether it succeeded or failed;
   * with an empty list the latch starts at zero, so "Received all results." is printed at once.
   */
  private void waitForResults(final List<CheckedFuture<RunResult, RunCanceledException>> resultFutures) {
    final int numberOfRuns = resultFutures.size();
    // Each callback counts down exactly once, on success and on failure alike, so the latch
    // reaches zero only after all runs have finished.
    final CountDownLatch runResults = new CountDownLatch(numberOfRuns);
    // Callbacks may run on different threads, so the counter is atomic and shared by both kinds of
    // outcome; with three runs where the first fails and the second succeeds, the output is "1 run
    // failed." and then "Received 2 of 3 run results."
    final AtomicInteger receivedRunResults = new AtomicInteger(0);

    for (CheckedFuture<RunResult, RunCanceledException> checkedFuture : resultFutures) {
      // No executor is given, so Guava runs the callback on the thread that completes the future,
      // or right away during this call if the future is already done.
      Futures.addCallback(
          checkedFuture, new FutureCallback<RunResult>() {
  
            @Override 
            public void onSuccess(final RunResult result) {
              int number = receivedRunResults.incrementAndGet();
              console.println("Received " + number + " of " + numberOfRuns + " run results.");
              runResults.countDown();              
            }
  
            @Override 
            public void onFailure(final Throwable t) {
              int number = receivedRunResults.incrementAndGet();
              console.println(number + " run failed.");
              runResults.countDown();
            }
          });
    }


    try {
      // If this wait is interrupted, a notice is printed and the method returns even though some
      // runs may still be pending.
      runResults.await();
      console.println("Received all results."); 
    } catch (InterruptedException e) {
      console.println("Interrupt while waiting for results.");
    }
  }
  
  /**
   * Builds a collection that runs "wc" with a 15-minute limit and one processor. The named file is
   * added as input relative to its own parent directory; for example, "data/a.txt" with a working
   * directory of /work becomes /work/data/a.txt, whose parent /work/data is passed as the root.
   */
  private RunCollectionBuilder<RunCollectionCreationException> wc(final String filename) throws RunCollectionCreationException {
    MultiFileRunCollectionBuilder multiFileRunCollectionBuilder =
        new MultiFileRunCollectionBuilder(ImmutableList.of("wc"), clientFileStorage, 
            LimitationsBuilder.from(TimeInterval.minutes(15)).build(),
            RequirementsBuilder.withProcessors(1).build(), 
            // This path is irrelevant for this task (no program files)!
            Paths.get("."), OUTPUT_FILE_NAME, new AllFileFilter(), LoggerBuilder.create().build());
    Path file = Paths.get(filename);
    Path parentDir = file.toAbsolutePath().normalize().getParent();
    // FileNotFoundException is caught before IOException because it is a subclass; swapping the
    // two catches would not compile. Each failure is turned into a RunCollectionCreationException,
    // whose message process prints.
    try {
      multiFileRunCollectionBuilder.addInputFiles(file, parentDir);
    } catch (IllegalArgumentException e) {
      throw new RunCollectionCreationException("Error: " + e.getLocalizedMessage());
    } catch (FileNotFoundException e) {
      throw new RunCollectionCreationException("Error: " + file.toString() + " does not exist.");
    } catch (IOException e) {
      throw new RunCollectionCreationException("IOError when accessing " + file.toString() + ": " + e.getMessage());
    }

    return multiFileRunCollectionBuilder;
  }
  
  /**
   * Builds a collection with a fixed CPAchecker command line, a 15-minute limit and one processor.
   * Program files come from test-input/CPAchecker, rooted at that directory itself, and input
   * files come from test-input/programs, rooted at test-input.
   */
  private RunCollectionBuilder<RunCollectionCreationException> cpachecker() throws RunCollectionCreationException {
    MultiFileRunCollectionBuilder multiFileRunCollectionBuilder =
        new MultiFileRunCollectionBuilder(ImmutableList.of("scripts/cpa.sh", "-explicitAnalysis", "-heap", "12000M"),
            clientFileStorage, LimitationsBuilder.from(TimeInterval.minutes(15)).build(),
            RequirementsBuilder.withProcessors(1).build(), Paths.get("."),
            OUTPUT_FILE_NAME, new AllFileFilter(), LoggerBuilder.create().build());
    // These relative paths are resolved against the process working directory, so the files are
    // found only when the client is started from the directory that contains test-input.
    Path programRootDirectory = Paths.get("./test-input/CPAchecker");
    Path inputRootDir = Paths.get("./test-input");
    Path inputDir = Paths.get("./test-input/programs");
    try {
      multiFileRunCollectionBuilder.addProgramFiles(programRootDirectory, programRootDirectory);
      multiFileRunCollectionBuilder.addInputFiles(inputDir, inputRootDir);
    } catch (FileNotFoundException e) {
      throw new RunCollectionCreationException("File not found when building run collection: " + e.getMessage());
    } catch (IOException e) {
      throw new RunCollectionCreationException("IO problem when building run collection: " + e.getMessage());
    }
  
    return multiFileRunCollectionBuilder;
  }
  
  @Override
  public String getHelpText() {
    // Produces "run\t(trivial | wc < file> | cpachecker)".
    return new StringBuilder().append(getCommandName()).append("\t").append("(trivial | " + "wc < file>" + " | " + "cpachecker)").toString();
  }
}
