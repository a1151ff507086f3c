/*
 * Stands in for a connection to the master without any network, and every request completes at
 * once with fixed or preset data. Run collections passed to sendRunCollection or
 * submitRunCollection are counted and turned into one RunResult built from the first run. That
 * result uses the result files and the killed and error flags fixed at construction, and
 * sendRunCollection hands it back in an already completed future. Separate counters record
 * submissions and zip requests so a caller can check how often each path ran. The connected flag
 * only flips between connect and disconnectAndDisable.
 */
package org.meldevio.verifiercloud.client.network;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.List;

import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.client.network.exceptions.FileNotAvailableOnTheMaster;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.filecontent.ZipFileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.transportable.info.master.ExternalWorkerState;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.info.master.RunCollectionSummary;
import org.meldevio.verifiercloud.transportable.info.master.SchedulerSummary;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerStatistic;
import org.meldevio.verifiercloud.transportable.info.worker.constant.DummyHostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.MinimalRequirements;
import org.meldevio.verifiercloud.transportable.units.energy.Energy;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public class DummyMasterConnection implements MasterConnection {

  /**
   * Volatile so a change made by connect or disconnectAndDisable on one thread is seen by
   * isConnected on another.
   */
  private volatile boolean connected = false;
  /**
   * Incremented by both sendRunCollection and submitRunCollection, so one call of each reads back
   * as 2.
   */
  private int runCollectionSubmissionCounter = 0;
  /**
   * Incremented on each requestRunResultAsZip call before the zip content is built, so a call that
   * throws still counts.
   */
  private int resultAsZipRequestCounter = 0;
  /**
   * Holds the list given to the constructor itself, not a copy, and is handed to every RunResult
   * built by setRunResult.
   */
  private final List<FileAtRelativePath> resultFiles;
  /**
   * Together with error, decides the integer argument and the stderr content of each built
   * RunResult; see setRunResult.
   */
  private final boolean wasKilled;
  private final boolean error;

  /**
   * Last result built by setRunResult; null until the first submission, and each later submission
   * replaces it.
   */
  private RunResult runResult;

  /**
   * Creates a new empty DummyMasterConnection.
   */
  public DummyMasterConnection() {
    // With no result files and both flags false, results built by this instance carry 0 and empty
    // stderr.
    this.resultFiles = Lists.newArrayList();
    this.wasKilled = false;
    this.error = false;
  }

  public DummyMasterConnection(List<FileAtRelativePath> resultFiles, boolean wasKilled, boolean error) {
    // A null list is rejected here with a NullPointerException.
    this.resultFiles = Preconditions.checkNotNull(resultFiles);
    this.wasKilled = wasKilled;
    this.error = error;
  }

  @Override
  public ListenableFuture<ClientAuthorizationState> connect() {
    SettableFuture<ClientAuthorizationState> result = SettableFuture.create();
    // The future is completed before it is returned, so callbacks attached to it run right away
    // with USER.
    result.set(ClientAuthorizationState.USER);

    connected = true;
    return result;
  }

  @Override
  public void disconnectAndDisable() {
    connected = false;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public String getMasterHostName() {
    return "masterHostName";
  }

  @Override
  public ClientAuthorizationState getAuthorization() {
    // Returns null regardless of any earlier connect or authenticate call.
    return null;
  }

  @Override
  public CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> authenticate(ClientAccessLevel desiredLevel, String username) {
    // Any level and username are granted USER at once; neither argument is read.
    return Futures.immediateCheckedFuture(ClientAuthorizationState.USER);
  }

  @Override
  public List<CheckedFuture<RunResult, RunCanceledException>> sendRunCollection(RunCollection runCollection,
                                                                                boolean detachable) throws InsufficientRightsException {
    // detachable is not read; the call returns with an already completed result either way.
    runCollectionSubmissionCounter++;
    setRunResult(runCollection);

    // The list always has exactly one entry, holding the result just built by setRunResult,
    // whatever the number of runs in the collection.
    return ImmutableList.of(Futures.<RunResult, RunCanceledException>immediateCheckedFuture(runResult));

  }

  @Override
  public CheckedFuture<Success, RunSubmissionFailureException> submitRunCollection(RunCollection runCollection) {
    // Shares the counter and stored result with sendRunCollection, but the stored RunResult is not
    // returned from here.
    runCollectionSubmissionCounter++;
    setRunResult(runCollection);

    return Futures.immediateCheckedFuture(new Success());
  }

  private void setRunResult(RunCollection runCollection) {
    // Only the first run is used, so the collection must contain at least one run.
    Run run = runCollection.getRuns().get(0);

    // Worked example: with wasKilled false and error true the second argument is 1 and stderr
    // holds the text stdErr; with both false it is 0 and stderr is empty. resultFiles fills two
    // parameters, and wasKilled is also passed as the last argument.
    runResult = new RunResult(
            run,
            (wasKilled || error) ? 1 : 0,
            TimeInterval.minutes(3),
            TimeInterval.minutes(3),
            ImmutableMap.<String, String>of(),
            error ? DefaultFileContent.fromString("stdErr") : new EmptyFileContent(),
            resultFiles,
            resultFiles,
            Optional.<Energy>of(Energy.kiloJoule(3)),
            new DummyHostInformation(),
            wasKilled);
  }

  /**
   * Counts collections that reached either submission method since construction.
   */
  public int getRunCollectionSubmissionCounter() {
    return runCollectionSubmissionCounter;
  }

  /**
   * The content is discarded, so it never affects later getResultFile calls.
   */
  @Override
  public void sendFile(FileContent fileContent) throws InsufficientRightsException { }

  @Override
  public CheckedFuture<FileContent, FileNotAvailableOnTheMaster> getResultFile(HashCode fileHash) {
    // Every hash yields empty content, so the checked exception is never raised.
    return Futures.immediateCheckedFuture(new EmptyFileContent());
  }

  @Override
  public CheckedFuture<MasterSummary, MasterSummaryNotRetrievableException> getMasterSummary() {
    // A new summary with the same fixed values is built on each call: one available worker with a
    // single initializing partition, one run collection at IDLE priority, and equal file storage
    // figures for the worker and the master.
    MasterSummary masterSummary = new MasterSummary(
            TimeInterval.hours(2),
            3,
            new LoadData(2, 3, 5),
            Lists.newArrayList(
                new WorkerSummary(
                        ExternalWorkerState.AVAILABLE,
                        Optional.of("testWorker"),
                        new ExecutorState(Lists.newArrayList(new WorkerPartitionInformation(0, WorkerPartitionState.INITIALIZING, ImmutableMap.of(0, MemoryUnit.bytes(1)), 1, "rc_id"))),
                        new DummyHostInformation(),
                        new WorkerRuntimeInformation(
                                WorkerState.AVAILABLE,
                                MemoryUnit.bytes(1),
                                MemoryUnit.bytes(1),
                                new LoadData(2, 3, 5),
                                MemoryUnit.bytes(1),
                                ImmutableMap.of(0, MemoryUnit.bytes(1)),
                                TimeInterval.seconds(1),
                                false,
                                Lists.newArrayList(),
                                Lists.newArrayList(),
                                new FileStorageInformation(19, MemoryUnit.kilobyte(17), MemoryUnit.gigabyte(42)),
                                ImmutableSet.of(),
                                MemoryUnit.gigabyte(1),
                                new WorkerStatistic(0.5, 0.5, 0.5, new LoadData(2, 3, 5))),
                        MemoryUnit.zero(),
                        0)),
            Lists.newArrayList("TestWorker"),
            new SchedulerSummary(
                    ImmutableList.of(new RunCollectionSummary(
                            "id",
                            "name",
                            1,
                            0,
                            "testuser",
                            1L,
                            TimeInterval.seconds(1),
                            MinimalRequirements.getInstance().toScheduledRequirements(ImmutableList.of(), LoggerBuilder.create().build()),
                            ImmutableSet.of(LimitationsBuilder.from(TimeInterval.seconds(1)).build()),
                            SchedulingPriority.IDLE,
                            true)),
                    0,
                    0,
                    0,
                    TimeInterval.milliseconds(131),
                    TimeInterval.milliseconds(1)),
            new FileStorageInformation(19, MemoryUnit.kilobyte(17), MemoryUnit.gigabyte(42)));
    return Futures.immediateCheckedFuture(masterSummary);
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> stopMaster() {
    return null;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> addWorker(WorkerStartInformation workerStartInformation) {
    return null;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> removeWorker(String hostname) {
    return null;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> changeRunCollectionPriority(String runCollectionId, SchedulingPriority priority) {
    return null;
  }

  @Override
  public CheckedFuture<Success, RequestFailureException> stopRunCollection(String runCollectionId) {
    return null;
  }

  @Override
  public CheckedFuture<FileContent, RequestFailureException> requestRunResultAsZip(String runId) {
    resultAsZipRequestCounter++;

    FileContent fileContent;
    try {
      // runId is not read; every call yields the same zip content.
      fileContent = ZipFileContent.fromString("testContent42");
    } catch (IOException e) {
      // A failure while building the zip is rethrown unchecked to the caller instead of being
      // placed in the returned future, so RequestFailureException never comes out of that future.
      throw new RuntimeException(e);
    }

    return Futures.immediateCheckedFuture(fileContent);
  }

  /**
   * Includes calls that ended by throwing, since the counter is raised first.
   */
  public int getResultAsZipRequestCounter() {
    return resultAsZipRequestCounter;
  }
}
