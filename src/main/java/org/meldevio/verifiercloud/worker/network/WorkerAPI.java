/*
 * Operations on the worker that master commands invoke once the incoming-command handler
 * dispatches them. DefaultWorkerAPI implements them by delegating to the run model, the file
 * storage and the state reporting. Replies go back through the MasterConnection, or through the
 * MasterAbstraction passed in.
 */
package org.meldevio.verifiercloud.worker.network;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;

import org.meldevio.verifiercloud.global.networking.interaction.API;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public interface WorkerAPI extends API {

  void requestState();

  void assignRun(Run run,
                 String runCollectionId,
                 ImmutableSet<Processor> processors,
                 ImmutableMap<Integer, MemoryUnit> memoryLimitation);

  void sendFile(FileContent fileContent);

  void fileTransmissionError(HashCode fileHash);

  void abortRun(Run run);

  /**
   * The master parameter lets the implementation send the requested file back on the connection
   * the request came from.
   */
  void requestResultFile(MasterAbstraction master, Run run, HashCode fileHash);

  void finishRun(Run run);

  /**
   * Mark master connection to complete initialization.
   * After that the worker is registered for the master.
   */
  void completeInitialization();

  /**
   * Signal the worker to stop work.
   */
  void stop();

}
