/*
 * A WorkerPool that does nothing: start, stop, addWorker and addWorkerPoolListener ignore their
 * arguments, and every query returns an empty immutable list.
 */
package org.meldevio.verifiercloud.master.workerside;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.meldevio.verifiercloud.global.networking.establishing.server.ServerInitializationException;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public class DummyWorkerPool implements WorkerPool {

  @Override
  public void stopProcessingAndKillWorkers() {

  }

  @Override
  public void startProcessingAndInitializeWorkers(Collection<WorkerStartInformation> workerHosts)
      throws ServerInitializationException {

  }

  @Override
  public boolean removeWorker(String hostname) {
    // Reports a match for any hostname, including null or empty, although no worker is ever held.
    return true;
  }

  @Override
  public ImmutableList<WorkerSummary> getWorkerSummaries() {
    return ImmutableList.of();
  }

  @Override
  public ImmutableList<ProcessingUnit> getProcessingUnitsWithFreeCapacity() {
    return ImmutableList.of();
  }

  @Override
  public ImmutableList<String> getAvailableHosts() {
    return ImmutableList.of();
  }

  @Override
  public ImmutableCollection<ProcessingUnit> getAllProcessingUnits() {
    return ImmutableList.of();
  }

  /**
   * The listener is not stored, so it is never notified.
   */
  @Override
  public void addWorkerPoolListener(WorkerPoolListener workerPoolListener) {

  }

  @Override
  public void addWorker(WorkerStartInformation workerStartInformation) {

  }
}
