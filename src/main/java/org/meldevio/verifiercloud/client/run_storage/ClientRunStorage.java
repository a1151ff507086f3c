package org.meldevio.verifiercloud.client.run_storage;

import com.google.common.util.concurrent.CheckedFuture;

import java.util.List;

import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * Tracks the runs a client is waiting for. Each run added through addRunCollection gets one
 * future, which is later completed either by addRunResult or by one of the cancel methods.
 */
public interface ClientRunStorage {

  /**
   * Add a collection of runs to the client run storage. The client is
   * waiting for the results of all runs. Therefore for each run, a future is
   * returned, that will eventually get the results of the run.
   *
   * @param runCollection
   *          The collection of runs, that should be added
   */
  List<CheckedFuture<RunResult, RunCanceledException>> addRunCollection(RunCollection runCollection);

  /**
   * Mark the given run as canceled. All waiting or future calls of
   * the future corresponding to the given run will get an exception
   * wrapping of the given reason.
   *
   * @param run
   *          The run, that is canceled
   * @param reason
   *          The reason, why the run is canceled
   */
  void markAsCanceled(Run run, Exception reason);

  /**
   * Mark all runs as canceled. All waiting or future calls of the futures of
   * all runs will get an exception warpping of the given reason.
   *
   * @param reason
   *          The reason, why the runs are canceled
   */
  void markAllAsCanceled(Exception reason);

  /**
   * Add the result of a run.
   *
   * @param run
   *          The Run, which was executed
   * @param runResult
   *          The result of the run
   */
  void addRunResult(Run run, RunResult runResult);
}
