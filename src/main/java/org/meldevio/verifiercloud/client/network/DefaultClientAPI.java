/*
 * Handles the master's callbacks on the client by routing each one to a collaborator. Replies to a
 * client request go to ActiveRequests, keyed by the request's UUID, either as a success value or
 * as a failure cause. The success value can be an access level, a master summary, file content or
 * a Success object. Unsolicited run results and cancellations go to ClientRunStorage. File
 * requests are served from ClientFileStorage and sent back over MasterConnection. All dependencies
 * are injected and checked for null in the constructor.
 */
package org.meldevio.verifiercloud.client.network;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.hash.HashCode;
import com.google.inject.Inject;

import java.util.UUID;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.results.ActiveRequests;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

public class DefaultClientAPI implements ClientAPI {

  private final Logger logger;
  private final MasterConnection masterConnection;
  private final ClientRunStorage runStorage;
  private final ClientFileStorage clientFileStorage;
  private final ActiveRequests activeRequest;

  @Inject
  public DefaultClientAPI(
      final MasterConnection masterConnection,
      final ClientRunStorage runStorage,
      final ClientFileStorage clientFileStorage,
      final ActiveRequests activeRequest,
      final Logger logger) {
    this.logger = checkNotNull(logger);
    this.masterConnection = checkNotNull(masterConnection);
    this.runStorage = checkNotNull(runStorage);
    this.clientFileStorage = checkNotNull(clientFileStorage);
    this.activeRequest = checkNotNull(activeRequest);

  }

  @Override
  public void masterShuttingDownInformation(final MasterAbstraction masterAbstraction) {
    logger.logf(Level.INFO, "Master is shutting down.");
    masterAbstraction.terminateCommunication();
  }

  @Override
  public void setAuthenticationStatus(final ClientAccessLevel authenticationSucessful,
      final UUID requestId) {
    logger.logf(Level.FINE, "Received authentication status %s", authenticationSucessful);
    // The access level itself is the success value delivered to the request waiting on this id.
    activeRequest.setSuccess(authenticationSucessful, requestId);
  }

  @Override
  public void declineFile(final HashCode hash) {
    // The master will not need this file, so the stored copy is dropped without being sent.
    clientFileStorage.removeFile(hash);

  }

  @Override
  public void requestFile(final HashCode hash) {
    checkNotNull(hash);
    logger.logf(Level.FINER, "Master requested file %s.", hash);
    FileContent fileContent;
    try {
      // The file leaves storage as it is read, so a second request for the same hash reaches the
      // unknown-file branch and is only logged.
      fileContent = clientFileStorage.getAndRemoveFile(hash);
    } catch (final FileUnknownException e) {
      logger.logf(Level.SEVERE, e, "Master requested unknown file %s.", hash);
      // An unknown hash is logged and ignored, and nothing is sent back to the master.
      return;
    }
    try {
      masterConnection.sendFile(fileContent);
    } catch (final InsufficientRightsException e) {
      // A send refused for lack of rights is only logged, and by this point the file is already
      // gone from storage.
      logger.logf(Level.WARNING, "Not enough rights to send requested file: %s", e.getMessage());
    }

  }

  @Override
  public void setMasterSummary(final MasterSummary masterSummary, final UUID requestId) {
    // checkState throws IllegalStateException when no request with this id is waiting, so an
    // unexpected or late reply is rejected before delivery.
    checkState(activeRequest.hasRequestPending(requestId),
        "Client currently has no request pending.");
    activeRequest.setSuccess(masterSummary, requestId);
  }

  @Override
  public void setRunResult(final Run run, final RunResult runResult) {
    // The result must belong to the given run; otherwise checkArgument throws
    // IllegalArgumentException and nothing is stored.
    checkArgument(runResult.getRun().equals(run));
    logger.logf(Level.FINE, "Received result for %s.", run);
    runStorage.addRunResult(run, runResult);
  }

  @Override
  public void markRunAsCanceled(final Run run, final Exception reason) {
    logger.logf(Level.INFO, "%s failed: %s", run, reason);
    runStorage.markAsCanceled(run, reason);
  }

  @Override
  public void setResultFile(final FileContent resultFile, final UUID requestId) {
    checkState(activeRequest.hasRequestPending(requestId),
        "Client currently has no request pending.");
    activeRequest.setSuccess(resultFile, requestId);
  }

  @Override
  public void setRunResult(final String runId, final FileContent runResultAsZip,
      final UUID requestId) {
    checkState(activeRequest.hasRequestPending(requestId),
        "Client currently has no request pending.");
    // The zip content alone becomes the success value for the waiting request.
    activeRequest.setSuccess(runResultAsZip, requestId);
  }

  @Override
  public void requestFailed(final String cause, final UUID requestId) {
    activeRequest.setFailure(cause, requestId);
  }

  @Override
  public void requestSuccessful(final UUID requestId) {
    // A new Success object completes requests whose answer is only an acknowledgement.
    activeRequest.setSuccess(new Success(), requestId);
  }

  @Override
  public void runCollectionSuccessfullyScheduled(final UUID requestId) {
    // Confirmation of scheduling is reported the same way as a plain acknowledgement.
    activeRequest.setSuccess(new Success(), requestId);
  }
}
