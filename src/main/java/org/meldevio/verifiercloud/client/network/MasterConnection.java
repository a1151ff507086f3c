package org.meldevio.verifiercloud.client.network;

import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.client.network.exceptions.FileNotAvailableOnTheMaster;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * The client's view of one master. Except for the status getters and sendFile, requests return
 * futures, and failures arrive as the checked exception type of each future.
 */
public interface MasterConnection {

  /**
   * Connects to a master.
   * @return A future of the authentication state.
   */
  ListenableFuture<ClientAuthorizationState> connect();

  /**
   * Disconnects from the master.<br>
   * After calling this method no further functions must be called except
   * {@link MasterConnection#isConnected}.
   */
  void disconnectAndDisable();

  /**
   * Per disconnectAndDisable, the only method that may still be called after the connection has
   * been disabled.
   */
  boolean isConnected();

  String getMasterHostName();

  /**
   * Gets the authorization of the current client.
   * @return Can be null, if no successful authentication is done.
   */
  ClientAuthorizationState getAuthorization();

  /**
   * Authenticates the client for the desiredLevel to the master.
   * The master can still deny this and the method returns immediately.
   * @param desiredLevel The level the client tries to be authenticated at
   * @param username The client's username
   */
  CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> authenticate(ClientAccessLevel desiredLevel, String username);

  /**
   * Sends a {@link RunCollection} to the master, which will then be executed.
   * @param detachable indicates whether the call should return immediately.
   * @return One future for each run of the RunCollection.
   * @throws InsufficientRightsException Whether the sender is not at least {@link ClientAccessLevel#USER}
   */
  List<CheckedFuture<RunResult, RunCanceledException>> sendRunCollection(RunCollection runCollection, boolean detachable) throws
          InsufficientRightsException;

  /**
   * Submits a {@link RunCollection} to the master, which will then be executed.
   * @return A future that indicates whether the submission succeeded.
   */
  CheckedFuture<Success, RunSubmissionFailureException> submitRunCollection(RunCollection runCollection);

  /**
   * Sends a {@link FileContent} to the master.
   * @throws InsufficientRightsException Whether the sender lacks the rights to send files.
   */
  void sendFile(FileContent fileContent) throws InsufficientRightsException;

  /**
   * Sends a request for a result that is stored in the cluster for future use.
   * @param fileHash The hash of the file that is desired.
   * @return A {@link com.google.common.util.concurrent.CheckedFuture} for the result,
   *         which throws a FileNotAvailableOnTheMaster exception, if no such file is
   *         stored in the cluster.
   */
  CheckedFuture<FileContent, FileNotAvailableOnTheMaster> getResultFile(HashCode fileHash);

  /**
   * Gets the current master summary.
   * @return A future of the summary as described in {@link org.meldevio.verifiercloud.transportable.info.master.MasterSummary}
   */
  CheckedFuture<MasterSummary, MasterSummaryNotRetrievableException> getMasterSummary();

  /**
   * Stops the master server.
   * This method is only available to {@link ClientAccessLevel#ADMIN}s.
   * After this call it is necessary to manually reconnect to a master.
   */
  CheckedFuture<Success, RequestFailureException> stopMaster();

  /**
   * Adds a worker to the cluster.
   * This method is only available to {@link ClientAccessLevel#ADMIN}s.
   * @param workerStartInformation Contains all relevant information to start the worker.
   */
  CheckedFuture<Success, RequestFailureException> addWorker(WorkerStartInformation workerStartInformation);

  /**
   * Removes a worker from the cluster.
   * This method is only available to {@link ClientAccessLevel#ADMIN}s.
   * @param hostname The name of the worker to be removed.
   */
  CheckedFuture<Success, RequestFailureException> removeWorker(String hostname);

  /**
   * Failure to change the priority is reported through the future as a RequestFailureException,
   * not thrown by the call.
   */
  CheckedFuture<Success, RequestFailureException> changeRunCollectionPriority(String runCollectionId, SchedulingPriority priority);

  /**
   * Failure to stop the collection is reported through the future as a RequestFailureException,
   * not thrown by the call.
   */
  CheckedFuture<Success, RequestFailureException> stopRunCollection(String runCollectionId);

  /**
   * Requests the result of a run (stdErr/... files) as a zip archive.
   * @param runId The id of the run without the RC-prefix.
   * @return The result as a {@link FileContent}.
   */
  CheckedFuture<FileContent, RequestFailureException> requestRunResultAsZip(String runId);

}
