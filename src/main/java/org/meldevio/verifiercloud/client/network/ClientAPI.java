/*
 * Callbacks that the master invokes on a client. Methods that take a UUID requestId answer a
 * specific request the client sent earlier. The others report events the master starts on its own:
 * file transfers, run results, cancellations and shutdown.
 */
package org.meldevio.verifiercloud.client.network;

import com.google.common.hash.HashCode;

import java.util.UUID;

import org.meldevio.verifiercloud.global.networking.interaction.API;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * Defines operations the master can call.
 *
 */
public interface ClientAPI extends API {
  void setAuthenticationStatus(ClientAccessLevel authenticationSuccess, UUID requestId);

  void setMasterSummary(MasterSummary summary, UUID requestId);

  void masterShuttingDownInformation(MasterAbstraction masterAbstraction);

  /**
   * The master asks for the content of a file identified by its hash; declineFile tells the client
   * that content will not be needed.
   */
  void requestFile(HashCode hash);

  void declineFile(HashCode hash);

  void runCollectionSuccessfullyScheduled(UUID requestId);

  void setRunResult(Run run, RunResult result);

  void markRunAsCanceled(Run run, Exception exception);

  void setRunResult(String runId, FileContent runResultAsZip, UUID requestId);

  void setResultFile(FileContent resultFile, UUID requestId);

  void requestFailed(String cause, UUID requestId);

  void requestSuccessful(UUID requestId);

}
