/*
 * Handles requests that clients send to the master. Most public methods first compare the client's
 * access level with USER or ADMIN, then answer through the client with a command tagged by the
 * request id: AccessDenied, RequestFailed, RequestSuccessful, or one that carries data. Run
 * collections are staged before they run. addRunCollection validates a collection, asks the client
 * for every required file hash, and parks the collection with its client, detachable flag and
 * request id in three maps. Each file stored through sendFile triggers a new readiness check,
 * which hands every fully supplied collection to runResultManagement. An IOException while storing
 * or reading a file or result stops the whole master.
 */
package org.meldevio.verifiercloud.master.clientside;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.master.clientside.results.RunResultManagement;
import org.meldevio.verifiercloud.master.clientside.results.RunResultStorage;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.master.info.MasterInformationProvider;
import org.meldevio.verifiercloud.master.workerside.WorkerPool;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.AccessDeniedCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.MasterToClientCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.RequestFailedCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.RequestSuccessfulCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.RunCollectionScheduledCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.RunResultAsZipCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.SendMasterSummaryCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.SendResultFileCommand;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * Besides the injected collaborators, the only mutable state owned here is the three
 * staged-collection maps declared after addRunCollection.
 */
public class DefaultClientToMasterAPI implements ClientToMasterAPI {

  /**
   * Rights violations are logged at WARNING, ordinary user actions at FINE and administrative
   * actions at INFO, so a log threshold of INFO hides routine user traffic but keeps denials.
   */
  private static final Level RIGHTS_VIOLATION_LOG_LEVEL = Level.WARNING;
  private static final Level USER_INTERACTION_LOG_LEVEL = Level.FINE;
  private static final Level ADMINISTRATION_LOG_LEVEL = Level.INFO;

  /**
   * Upper bound on the file hierarchy size of any single run in a submitted collection.
   */
  private final int maxRunInputFiles;

  private final Logger logger;
  /**
   * Stopped on an admin stop request and also on any I/O failure while storing or reading files or
   * results.
   */
  private final ApplicationService stopableMaster;
  private final RunResultManagement runResultManagement;
  private final RunResultStorage runResultStorage;
  private final ConcurrentMasterFileStorage fileStorage;
  private final WorkerPool workerPool;
  private final MasterInformationProvider masterInformationProvider;


  /**
   * Each collaborator goes through checkNotNull, so a missing binding fails at construction.
   * maxRunInputFiles is unboxed, so a null value throws NullPointerException at the assignment
   * instead.
   */
  @Inject
  public DefaultClientToMasterAPI(ApplicationService stopableMaster,
                                  RunResultManagement runResultManagement, RunResultStorage runResultStorage,
                                  MasterInformationProvider masterInformationProvider,
                                  ConcurrentMasterFileStorage fileStorage, WorkerPool workerPool,
                                  Logger logger, @Named("max-run-input-files") Integer maxRunInputFiles) {
    this.runResultManagement = Preconditions.checkNotNull(runResultManagement);
    this.runResultStorage = Preconditions.checkNotNull(runResultStorage);
    this.masterInformationProvider = Preconditions.checkNotNull(masterInformationProvider);
    this.logger = Preconditions.checkNotNull(logger);
    this.maxRunInputFiles = maxRunInputFiles;
    this.stopableMaster = Preconditions.checkNotNull(stopableMaster);
    this.fileStorage = Preconditions.checkNotNull(fileStorage);
    this.workerPool = Preconditions.checkNotNull(workerPool);
  }


  @Override
  public void addRunCollection(final ClientAbstraction client, RunCollection runCollection, boolean detachable, UUID requestId) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.USER)) {
      client.sendCommand(new AccessDeniedCommand(requestId));
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
              "%s tried to add run collection but has insufficient rights.", client);
      return;
    }

    // When the storage cannot keep results, one run that asks to store its result on the master is
    // enough to fail the request.
    if (!runResultStorage.isResultStoringSupported()) {
      for (Run run : runCollection.getRuns()) {
        if (run.storeResultOnMaster()) {
          client.sendCommand(new RequestFailedCommand(
              "Master does not support run result storing.",
              requestId));
          return;
        }
      }
    }

    for (Run run : runCollection.getRuns()) {
      // The comparison is strictly greater. With a limit of 100, a run with 100 files passes, but
      // one with 101 fails and the message reads "Only 100 files are allowed as input for a run."
      if (run.getFileHierarchy().size() > maxRunInputFiles) {
          client.sendCommand(new RequestFailedCommand(
              "Only " + this.maxRunInputFiles + " files are allowed as input for a run.",
              requestId));
          return;
      }
    }

    logger.logf(USER_INTERACTION_LOG_LEVEL, "%s is adding %s.", client, runCollection);

    // find all required files and request them
    Collection<HashCode> fileHashes = runCollection.getAllRequiredFileHashes();
    // Files are requested before the collection is staged. A file that arrives in between triggers
    // a readiness check that does not yet see this collection, which is why the check is repeated
    // at the end.
    client.requestFiles(fileHashes);

    // All three maps are updated under the lock of stagedRunCollections, the same lock held when
    // entries are removed. Their key sets therefore stay identical, and the later unboxing of the
    // detachable flag always finds a value.
    synchronized (stagedRunCollections) {
      // The maps are HashMaps keyed by the collection itself. Staging a collection equal to one
      // already waiting replaces the earlier client, flag and request id, and only the newest
      // request id is then answered.
      stagedRunCollections.put(runCollection, client);
      stagedRunCollectionsDetachable.put(runCollection, detachable);
      stagedRunCollectionsRequestId.put(runCollection, requestId);
    }

    // This call covers collections whose files were already stored before staging. A collection
    // that needs no files, or only known ones, is scheduled here within the same call.
    scheduleStagedRunCollectionsIfAllFilesAreAvailable();
  }

  /**
   * Client that submitted each waiting collection; it receives the scheduled reply and is passed
   * on to runResultManagement.
   */
  private final Map<RunCollection, ClientAbstraction> stagedRunCollections
      = Collections.synchronizedMap(new HashMap<RunCollection, ClientAbstraction>());
  private final Map<RunCollection, Boolean> stagedRunCollectionsDetachable
      = Collections.synchronizedMap(new HashMap<RunCollection, Boolean>());
  private final Map<RunCollection, UUID> stagedRunCollectionsRequestId
      = Collections.synchronizedMap(new HashMap<RunCollection, UUID>());

  /**
   * Runs after every staging and after every stored file. It works in two passes because removing
   * map entries while iterating the key set would throw ConcurrentModificationException. The lock
   * is held for the whole method, including the calls to runResultManagement and the client.
   */
  private void scheduleStagedRunCollectionsIfAllFilesAreAvailable() {
    Collection<RunCollection> runCollectionsReadyToStart = Lists.newLinkedList();

    synchronized (stagedRunCollections) {
      for (RunCollection runCollection : stagedRunCollections.keySet()) {
        // check if all files are available
        if (isRunCollectionReadyToStart(runCollection)) {
          runCollectionsReadyToStart.add(runCollection);
        }
      }

      for (RunCollection runCollection : runCollectionsReadyToStart) {

        UUID requestId = stagedRunCollectionsRequestId.remove(runCollection);
        boolean detachable = stagedRunCollectionsDetachable.remove(runCollection);
        ClientAbstraction client = stagedRunCollections.remove(runCollection);

        // A non-detachable collection whose client has gone away is dropped from staging without
        // being scheduled or answered. A detachable one is scheduled even for a dead client.
        if (!detachable && !client.isAlive()) {
          logger.logf(Level.INFO, "%s is not allive, removing %s.", client, runCollection);
          continue;
        }
        int numberOfRuns = runCollection.getRuns().size();
        logger.logf(Level.FINER, "Adding %s with %s runs to Scheduler.", runCollection, numberOfRuns);
        runResultManagement.addRunCollection(runCollection, detachable, client);

        // The scheduled reply goes out only after runResultManagement has accepted the collection.
        client.sendCommand(new RunCollectionScheduledCommand(requestId));
      }
    }
  }

  /**
   * Holds the fileStorage monitor while checking and returns false at the first hash that storage
   * does not know. A collection with no required hashes is ready at once.
   */
  private boolean isRunCollectionReadyToStart(RunCollection runCollection) {
    synchronized (fileStorage) {
      for (HashCode requiredFile : runCollection.getAllRequiredFileHashes()) {
        if (!fileStorage.isFileKnown(requiredFile)) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public void stopRunCollection(final ClientAbstraction client, final String id, final UUID requestID) {

    Optional<ClientAbstraction> clientOfRunCollection = runResultManagement.getClientForRunCollection(id);

    if (clientOfRunCollection.isPresent() && clientOfRunCollection.get().equals(client)) {
      if (!hasRequiredAccessLevel(client, ClientAccessLevel.USER)) {
        logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
            "%s tried to stop run collection with id %s, but has insufficient rights.", client, id);
        client.sendCommand(new AccessDeniedCommand(requestID));
        return;
      }

    } else {

      if (!hasRequiredAccessLevel(client, ClientAccessLevel.ADMIN)) {
        logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
            "%s tried to stop run collection with id %s, but has insufficient rights.", client, id);
        client.sendCommand(new AccessDeniedCommand(requestID));
        return;
      }
    }

    // A false result from runResultManagement is reported to the client as an unknown id.
    boolean success = runResultManagement.stopRunCollection(id);

    if (success) {
      logger.logf(ADMINISTRATION_LOG_LEVEL, "%s stopped run collection with id %s.", client, id);
      client.sendCommand(new RequestSuccessfulCommand(requestID));
    } else {
      logger.logf(ADMINISTRATION_LOG_LEVEL, "Unsuccessful attempt to stop run collection with id %s by %s.", id, client);
      client.sendCommand(new RequestFailedCommand("RunCollection with id " + id + " unknown.", requestID));
    }
  }


  @Override
  public void sendFile(final ClientAbstraction client, final FileContent fileContent) {

    if (!hasRequiredAccessLevel(client, ClientAccessLevel.USER)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s tried to send file but has insufficient rights.", client);
      return;
    }

    try {
      HashCode hashOfFile = fileStorage.addFile(Preconditions.checkNotNull(fileContent));
      logger.logf(USER_INTERACTION_LOG_LEVEL, "Received the file %s from %s.", hashOfFile, client);

      // Each stored file may complete some staged collection, so readiness is rechecked after
      // every single file.
      scheduleStagedRunCollectionsIfAllFilesAreAvailable();

    } catch (IOException e) {
      logger.logf(Level.SEVERE, e, "IOException when writing file to disc: %s", e.getMessage());
      stopableMaster.stop();
    }

  }

  @Override
  public void requestFile(final ClientAbstraction client, final HashCode fileHash, final UUID requestID) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.USER)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s tried to get file but has insufficient rights.", client);
      return;
    }

    if (fileStorage.isFileKnown(fileHash)) {
      ListenableFuture<FileContent> fileContentFuture = fileStorage.getFileContent(fileHash);
      Futures.addCallback(fileContentFuture, new FutureCallback<FileContent>() {
        @Override
        public void onSuccess(FileContent result) {
          final MasterToClientCommand cmd = new SendResultFileCommand(result, requestID);
          client.sendCommand(cmd);
          logger.logf(Level.FINEST, "Sent file %s to %s.", fileHash, client);
        }

        @Override
        public void onFailure(Throwable t) {
          // A failed retrieval stops the master and sends no reply to the requesting client.
          logger.logf(Level.SEVERE, t, "File could not be retrieved: %s", t.getMessage());
          stopableMaster.stop();
        }
      });

    } else {
      // An unknown hash is answered with RequestFailed carrying the hash in its message.
      logger.logf(Level.WARNING, "%s requested file with hash %s, which is not available.", client, fileHash);
      client.sendCommand(new RequestFailedCommand(
          "File with hash " + fileHash + " is not available.", requestID));
    }
  }


  /**
   * Reads the client's current level on every call and passes the required level first and the
   * client's level second to isSufficientLevel.
   */
  private boolean hasRequiredAccessLevel(ClientAbstraction client, ClientAccessLevel requiredLevel) {
    ClientAccessLevel clientLevel = client.getAccessLevel();
    return ClientAccessLevel.isSufficientLevel(requiredLevel, clientLevel);
  }



  @Override
  public void authenticateUser(
          ClientAbstraction client, ClientAccessLevel desiredLevel, String username, UUID requestId) {
    Preconditions.checkNotNull(client);
    Preconditions.checkNotNull(username);

    client.authenticate(desiredLevel, username, requestId);
  }

  @Override
  public void requestMasterSummary(final ClientAbstraction client, final UUID requestID) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.USER)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s requested master summary but has insufficient rights.", client);
      client.sendCommand(new AccessDeniedCommand(requestID));
      return;
    }

    final MasterSummary masterSummary = masterInformationProvider.collectMasterSummary();

    final MasterToClientCommand command = new SendMasterSummaryCommand(masterSummary, requestID);
    client.sendCommand(command);

    logger.logf(ADMINISTRATION_LOG_LEVEL, "%s requested information.", client);
  }


  @Override
  public void stopMaster(ClientAbstraction client, UUID requestID) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.ADMIN)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s tried to stop Master but has insufficient rights.", client);
      client.sendCommand(new AccessDeniedCommand(requestID));
      return;
    }

    client.sendCommand(new RequestSuccessfulCommand(requestID));
    logger.logf(ADMINISTRATION_LOG_LEVEL, "%s is stopping Master.", client);
    stopableMaster.stop();
  }


  @Override
  public void addWorker(ClientAbstraction client,
      WorkerStartInformation workerStartInformation, UUID requestID) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.ADMIN)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s tried to start worker but has insufficient rights.", client);
      client.sendCommand(new AccessDeniedCommand(requestID));
      return;
    }

    logger.logf(ADMINISTRATION_LOG_LEVEL, "%s is adding %s.", client, workerStartInformation);
    Preconditions.checkNotNull(workerStartInformation);

    workerPool.addWorker(workerStartInformation);
    client.sendCommand(new RequestSuccessfulCommand(requestID));
  }


  @Override
  public void removeWorker(ClientAbstraction client, String hostname, UUID requestID) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.ADMIN)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s tried to stop worker but has insufficient rights.", client);
      client.sendCommand(new AccessDeniedCommand(requestID));
      return;
    }

    if (Strings.isNullOrEmpty(hostname)) {
      logger.logf(ADMINISTRATION_LOG_LEVEL, "%s tried to remove empty hostname from workerlist.", client);
      return;
    }

    boolean successOfRemoval = workerPool.removeWorker(hostname);

    if (successOfRemoval) {
      logger.logf(ADMINISTRATION_LOG_LEVEL, "%s removed %s from list of available workers.", client, hostname);
      client.sendCommand(new RequestSuccessfulCommand(requestID));
    } else {
      logger.logf(ADMINISTRATION_LOG_LEVEL,
          "%s tried to remove non-existant %s from list of available workers.", client, hostname);
      client.sendCommand(new RequestFailedCommand("Worker " + hostname + " is unknown.", requestID));
      return;
    }
  }

  @Override
  public void changeRunCollectionPriority(ClientAbstraction client, String runCollectionId,
      SchedulingPriority priority, UUID requestID) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.ADMIN)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s tried to change priority of RunCollection %s, but has insufficient rights.", client, runCollectionId);
      client.sendCommand(new AccessDeniedCommand(requestID));
      return;
    }

    boolean successfullyChanged = runResultManagement
        .changeRunCollectionPriority(runCollectionId, priority);

    if (successfullyChanged) {
      logger.logf(ADMINISTRATION_LOG_LEVEL,
          "%s has changed priority of RunCollection %s to %s.", client, runCollectionId, priority);
      client.sendCommand(new RequestSuccessfulCommand(requestID));
    } else {
      client.sendCommand(new RequestFailedCommand(
          "RunCollection with id " + runCollectionId + " does not exist.", requestID));
      logger.logf(ADMINISTRATION_LOG_LEVEL,
          "%s wanted to change priority of non-existant RunCollection %s.", client, runCollectionId);
      return;
    }
  }

  @Override
  public void requestRunResultAsZip(ClientAbstraction client, String runID, UUID requestID) {
    if (!hasRequiredAccessLevel(client, ClientAccessLevel.USER)) {
      logger.logf(RIGHTS_VIOLATION_LOG_LEVEL,
          "%s tried to request result of Run %s, but has insufficient rights.", client, runID);
      client.sendCommand(new AccessDeniedCommand(requestID));
      return;
    }

    if (runResultStorage.isResultAvailable(runID)) {
      try {
        final FileContent resultZipFile = runResultStorage.getResults(runID);
        final RunResultAsZipCommand message = new RunResultAsZipCommand(runID, resultZipFile, requestID);
        client.sendCommand(message);
      } catch (IOException e) {
        logger.logf(Level.SEVERE, e, "IO eror while reading result as zip: %s", e.getMessage());
        stopableMaster.stop();
      }

    } else {
      client.sendCommand(new RequestFailedCommand("Result with id " + runID + " is not available.", requestID));
    }

  }

}
