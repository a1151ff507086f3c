/*
 * Operations the master offers its clients. Each is called with the ClientAbstraction that issued
 * it, and every method except sendFile also takes a UUID request id.
 */
package org.meldevio.verifiercloud.master.clientside;

import com.google.common.hash.HashCode;

import java.util.UUID;

import org.meldevio.verifiercloud.global.networking.interaction.API;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public interface ClientToMasterAPI extends API {

  void addRunCollection(ClientAbstraction client, RunCollection runCollection, boolean processWholeRunCollection, UUID requestId);

  void stopRunCollection(ClientAbstraction client, String runCollectionId, UUID requestId);

  void sendFile(ClientAbstraction clientAbstraction, FileContent file);

  /**
   * The wanted file is identified by its content hash, a Guava HashCode.
   */
  void requestFile(ClientAbstraction client, HashCode reqFileHash, UUID requestId);

  void authenticateUser(ClientAbstraction client, ClientAccessLevel accessLevel, String pwHash, UUID requestId);

  void requestMasterSummary(ClientAbstraction client, UUID requestId);

  void stopMaster(ClientAbstraction client, UUID requestId);

  void addWorker(ClientAbstraction client, WorkerStartInformation worker, UUID requestId);

  void removeWorker(ClientAbstraction client, String workerId, UUID requestId);

  /**
   * Run collections are addressed by string id here and in stopRunCollection and
   * requestRunResultAsZip, while addRunCollection receives the whole collection.
   */
  void changeRunCollectionPriority(ClientAbstraction client, String runCollectionId, SchedulingPriority newPriority, UUID requestId);

  void requestRunResultAsZip(ClientAbstraction client, String runCollectionId, UUID requestId);
}
