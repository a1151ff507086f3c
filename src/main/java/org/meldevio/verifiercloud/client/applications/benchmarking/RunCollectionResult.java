package org.meldevio.verifiercloud.client.applications.benchmarking;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.CheckedFuture;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * Class to store the futures of multiple {@link RunResult} objects.
 */
public class RunCollectionResult {

  private final Map<Run, Path> runToOutputFileNameMap;
  private final List<CheckedFuture<RunResult, RunCanceledException>> runResults;

  /**
   * Constructor.
   *
   * @param runToOutputFileNameMap A mapping from Runs to their log filenames
   *                               at which they will be stored.
   * @param runResults            The results obtained from the runs.
   */
  public RunCollectionResult(Map<Run, Path> runToOutputFileNameMap,
                             List<CheckedFuture<RunResult, RunCanceledException>> runResults) {
    // Both are stored as given, not copied. OutputHandler clears the runResults list after
    // registering callbacks, so it must be mutable and is empty afterwards.
    this.runResults = checkNotNull(runResults);
    this.runToOutputFileNameMap = checkNotNull(runToOutputFileNameMap);
  }

  public Map<Run, Path> getRunToOutputFileNameMap() {
    return runToOutputFileNameMap;
  }

  /**
   * Returns the stored list itself, so changes by callers affect this object.
   */
  public List<CheckedFuture<RunResult, RunCanceledException>> getRunResults() {
    return runResults;
  }

}
