package org.meldevio.verifiercloud.master.workerside;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.meldevio.verifiercloud.global.networking.establishing.server.ServerInitializationException;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * Keeps the connected workers and hands their ProcessingUnits and summaries to callers.
 */
public interface WorkerPool {

  /**
   * Add a new {@link WorkerPoolListener} that shall be fired on certain events.
   */
  void addWorkerPoolListener(WorkerPoolListener listener);

  /**
   * Starts the processing of incoming worker connections and the initialization of the given known
   * workers. This method must be called exactly once.
   *
   * @throws ServerInitializationException is thrown if the initialization of the listening server
   *                                       threw an exception that hindered the server from getting started.
   */
  void startProcessingAndInitializeWorkers(Collection<WorkerStartInformation> workerStartInfos) throws ServerInitializationException;

  /**
   * Counterpart to startProcessingAndInitializeWorkers. It ends connection processing and stops
   * the workers.
   */
  void stopProcessingAndKillWorkers();

  /**
   * Adds a worker with the given WorkerStartInformation to the the worker pool and starts and
   * initializes it.
   * @param workerStartInfo worker start information containing the necessary information to start
   *                        and initialize the worker
   */
  void addWorker(final WorkerStartInformation workerStartInfo);

  boolean removeWorker(final String identifier);

  /**
   * An ordered list of only the units with free capacity, unlike getAllProcessingUnits.
   */
  ImmutableList<ProcessingUnit> getProcessingUnitsWithFreeCapacity();

  ImmutableCollection<ProcessingUnit> getAllProcessingUnits();

  ImmutableList<WorkerSummary> getWorkerSummaries();

  /**
   * This method returns the hosts of the workers of all available workers in this pool.
   * @return A List containing the Hostnames of all available workers
   */
  ImmutableList<String> getAvailableHosts();
}
