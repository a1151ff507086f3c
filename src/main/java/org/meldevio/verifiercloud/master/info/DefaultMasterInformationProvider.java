/*
 * Builds a MasterSummary snapshot of the master by combining its uptime, processor count and load,
 * the worker pool's worker summaries and available hosts, the scheduler summary and the file
 * storage information. Each call to collectMasterSummary queries every collaborator again, so
 * nothing is cached between calls. If the system information provider throws
 * SystemEnvironmentException, a warning is logged and a fallback value is used, so a summary is
 * still returned.
 */
package org.meldevio.verifiercloud.master.info;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;

import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.global.util.time.UptimeMeasurer;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.master.scheduler.Scheduler;
import org.meldevio.verifiercloud.master.workerside.WorkerPool;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;

/**
 * The default {@link org.meldevio.verifiercloud.master.info.MasterInformationProvider}.
 */
public class DefaultMasterInformationProvider implements MasterInformationProvider {

  /**
   * Created with each provider instance rather than injected, so the reported uptime comes from
   * this object's own measurer.
   */
  private final UptimeMeasurer uptimeMeasurer = new UptimeMeasurer();
  private final SystemInformationProvider systemInformationProvider;
  private final WorkerPool workerPool;
  private final Scheduler runCollectionScheduler;
  private final ConcurrentMasterFileStorage fileStorage;
  private final Logger logger;

  /**
   * Instantiates a new {@code DefaultMasterInformationProvider}.
   *
   * @param workerPool                   the pool of workers
   * @param systemInformationProvider    the system information provider
   * @param logger                       the logger
   * @param runCollectionScheduler       the run collection scheduler
   * @param fileStorage                  the file storage
   */
  @Inject
  public DefaultMasterInformationProvider(WorkerPool workerPool,
                                          SystemInformationProvider systemInformationProvider,
                                          Logger logger,
                                          Scheduler runCollectionScheduler,
                                          ConcurrentMasterFileStorage fileStorage) {

    // Four of the collaborators are checked here and fail fast with NullPointerException when
    // null.
    this.workerPool = checkNotNull(workerPool);
    this.logger = logger;
    this.runCollectionScheduler = checkNotNull(runCollectionScheduler);
    this.fileStorage = checkNotNull(fileStorage);
    this.systemInformationProvider = checkNotNull(systemInformationProvider);
  }

  @Override
  public MasterSummary collectMasterSummary() {
    // Assigned in the try or catch blocks below, so each has a value whichever path is taken.
    int processors;
    LoadData load;

    try {
      // Only the number of reported processors is kept; for example, four entries give 4.
      processors = systemInformationProvider.getProcessors().size();
    } catch (SystemEnvironmentException e) {
      logger.logf(Level.WARNING, e, "Exception when determining processors: %s", e.getMessage());
      // Zero stands for "unknown" so the summary can still be built.
      processors = 0;
    }

    try {
      load = systemInformationProvider.getLoad();
    } catch (SystemEnvironmentException e) {
      logger.logf(Level.WARNING, e, "Cannot determine load: %s", e.getMessage());
      // The invalid load marker replaces the real load when it cannot be read.
      load = LoadData.invalidLoadData();
    }

    // Argument order must match the MasterSummary constructor. Worker, scheduler and storage data
    // are read fresh on each call.
    return new MasterSummary(
      uptimeMeasurer.getUptime(),
      processors,
      load,
      workerPool.getWorkerSummaries(),
      workerPool.getAvailableHosts(),
      runCollectionScheduler.getSchedulerSummary(),
      fileStorage.getFileStorageInformation());
  }

}
