/*
 * Shell command that reports progress and output of run collections whose result futures were
 * registered through addResultFutres. The map from each run collection to its futures is filled by
 * that method and read by the report, which runs while holding the runStorage monitor. The short
 * report counts finished collections and shows done-versus-total runs per collection. The verbose
 * report prints each completed run's command and the content of its output file, fetched from the
 * master.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.CheckedFuture;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.RunResult;

public class ResultsShellCommand extends AbstractShellCommand {

  private static final Joiner COMMAND_JOINER = Joiner.on(" ");

  private final MasterConnection masterConnection;
  private final ClientRunStorage runStorage;
  private final UserConsole console;

  /**
   * A set multimap, so equal futures for one collection are stored once; isDone on these futures
   * decides all progress figures.
   */
  SetMultimap<RunCollection, Future<RunResult>> runCollectionToRunResults = HashMultimap
      .create();

  public ResultsShellCommand(MasterConnection masterConnection, ClientRunStorage runStorage,
      UserConsole console) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.runStorage = Preconditions.checkNotNull(runStorage);
    this.console = Preconditions.checkNotNull(console);
  }

  @Override
  public String getCommandName() {
    return "results";
  }

  @Override
  public void process(String rawCommand, Iterator<String> remainingTokens) throws CommandParseException {
    boolean verbose = false;
    // Only the first token is examined; any other word is consumed and the short report is shown.
    if (remainingTokens.hasNext() && remainingTokens.next().equals("verbose")) {
      verbose = true;
    }

    // The report runs while holding the runStorage monitor, the only use of that field here.
    synchronized (runStorage) {
      Collection<RunCollection> allRunCollections = runCollectionToRunResults.keySet();
      Collection<RunCollection> finishedRunCollections =
          getFinishedRunCollections(allRunCollections);

      console.println("Run Collections: " + allRunCollections.size() + " (finished: "
          + finishedRunCollections.size() + ")");

      for (RunCollection runCollection : allRunCollections) {
        String runCollectionName = " " + runCollection + ": ";
        if (verbose) {
          // Verbose mode prints results for every collection and skips the FINISHED and progress
          // lines.
          getAndPrintResults(runCollection);
          continue;
        }
        if (finishedRunCollections.contains(runCollection)) {
          console.println(runCollectionName + "FINISHED");
          continue;
        }
        int numberOfFinishedRuns = getNumberOfFinishedRuns(runCollection);
        // Progress compares done futures with the collection's run count, e.g. three done futures
        // out of five runs prints '(3 of 5)'.
        int overallNumberOfRuns = runCollection.getRuns().size();
        console.println(runCollectionName + " (" + numberOfFinishedRuns + " of "
            + overallNumberOfRuns + ")");
      }
    }
  }

  private void getAndPrintResults(RunCollection runCollection) {
    for (Future<RunResult> runResultFuture : runCollectionToRunResults.get(runCollection)) {
      // Futures not yet done are skipped, so verbose output shows only completed runs.
      if (runResultFuture.isDone()) {
        try {
          RunResult runResult = runResultFuture.get();

          Optional<FileContent> outputContent = Optional.absent();
          for (FileAtRelativePath resultFile : runResult.getResultFiles()) {
            // Only a result file whose relative path equals the creation command's output file
            // name is fetched; if several match, the last fetched content is printed.
            if (resultFile.getRelativePath().equals(RunCollectionCreationShellCommand.OUTPUT_FILE_NAME)) {
              Future<FileContent> outputFuture =
                  masterConnection.getResultFile(resultFile.getFileHash());
              // This get blocks until the master delivers the file content.
              outputContent = Optional.of(outputFuture.get());
            }
          }

          String command = COMMAND_JOINER.join(runResult.getRun().getCommand());
          console.println("Run: " + command);
          if (outputContent.isPresent()) {
            console.println(outputContent.get().getContent());
          } else {
            console.println("No ouput.");
          }
          console.println("");

        } catch (InterruptedException | ExecutionException e) {
          console.println("Can not get run result");
        }
      }
    }
  }

  private int getNumberOfFinishedRuns(RunCollection runCollection) {
    int numberOfFinishedRuns = 0;
    for (Future<RunResult> runResultFuture : runCollectionToRunResults.get(runCollection)) {
      // isDone is also true for futures that completed with an exception, so such runs count as
      // finished.
      if (runResultFuture.isDone()) {
        numberOfFinishedRuns++;
      }
    }
    return numberOfFinishedRuns;
  }

  private Collection<RunCollection> getFinishedRunCollections(
      Collection<RunCollection> allRunCollections) {
    Collection<RunCollection> finishedRunCollections = Lists.newArrayList();

    for (RunCollection runCollection : allRunCollections) {
      // A collection counts as finished only when every future is done; one pending future marks
      // it unfinished.
      boolean finished = true;
      for (Future<RunResult> runResultFuture : runCollectionToRunResults.get(runCollection)) {
        if (!runResultFuture.isDone()) {
          finished = false;
        }
      }
      if (finished) {
        finishedRunCollections.add(runCollection);
      }
    }
    return finishedRunCollections;
  }

  @Override
  public String getHelpText() {
    return getCommandName() + "\t" + "[verbose]";
  }

  public void addResultFutres(RunCollection runCollection, List<CheckedFuture<RunResult, RunCanceledException>> resultFutures) {
    // Each collection may be registered once; a second call for the same one throws
    // IllegalStateException. An empty list stores no entry, so that collection is never listed.
    Preconditions.checkState(!runCollectionToRunResults.containsKey(runCollection));
    for (Future<RunResult> resultFuture : resultFutures) {
      runCollectionToRunResults.put(runCollection, resultFuture);
    }
  }
}
