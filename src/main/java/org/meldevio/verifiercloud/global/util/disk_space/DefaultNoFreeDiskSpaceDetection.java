/*
 * Checks the free space of the working directory once a minute on a single daemon thread. When the
 * space falls below 10 MB, it logs the amount, runs the error trigger and stops the application.
 * The constructor builds the check task and a single-thread scheduler whose threads carry the
 * injected uncaught-exception handler. start schedules the task and stop shuts the scheduler down.
 * If the free space cannot be read, the failure goes to that handler, so the schedule keeps
 * running.
 */
package org.meldevio.verifiercloud.global.util.disk_space;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DefaultNoFreeDiskSpaceDetection implements NoFreeDiskSpaceDetection {

  /**
   * Minimum free space on working directory before VerifierCloud stops.
   */
  private static final MemoryUnit MIN_FREE_SPACE = MemoryUnit.megabyte(10);

  /**
   * Period of time to check the free disk space.
   */
  private final TimeInterval FREE_DISK_SPACE_CHECK_PERIODE = TimeInterval.minutes(1);

  private final ScheduledExecutorService executor;

  private final NoFreeDiskSpaceDetectionRunnable task;

  @Inject
  public DefaultNoFreeDiskSpaceDetection(ApplicationService application,
      SystemInformationProvider systemInformationProvider,
      ErrorTriggerExecutor errorTriggerExecutor,
      Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
      Logger logger) {
    this.task = new NoFreeDiskSpaceDetectionRunnable(application, systemInformationProvider, errorTriggerExecutor, logger);

    // Threads are named checkFreeDiskSpace-0, -1 and so on; as daemons they do not keep the JVM
    // alive.
    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("checkFreeDiskSpace-%d")
        .setUncaughtExceptionHandler(uncaughtExceptionHandler);
    final ThreadFactory threadFactory = tfb.build();
    this.executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
  }

  @Override
  public void start() {
    // The first check runs immediately and later runs start every 60 seconds. Runs never overlap,
    // because a fixed-rate task waits for its previous run to end.
    executor.scheduleAtFixedRate(task, 0, FREE_DISK_SPACE_CHECK_PERIODE.toSeconds(), TimeUnit.SECONDS);
  }

  @Override
  public void stop() {
    // Lets a running check finish; under the executor's default policy no further periodic runs
    // start after shutdown.
    executor.shutdown();
  }

  /**
   * Holds the collaborators for one check; the same instance runs on every scheduled tick.
   */
  private final static class NoFreeDiskSpaceDetectionRunnable implements Runnable {

    private final ApplicationService application;
    private final SystemInformationProvider systemInformationProvider;
    private final ErrorTriggerExecutor errorTriggerExecutor;
    private final Logger logger;

    public NoFreeDiskSpaceDetectionRunnable(ApplicationService application,
        SystemInformationProvider systemInformationProvider,
        ErrorTriggerExecutor errorTriggerExecutor,
        Logger logger) {
      this.application = checkNotNull(application);
      this.systemInformationProvider = checkNotNull(systemInformationProvider);
      this.errorTriggerExecutor = checkNotNull(errorTriggerExecutor);
      this.logger = checkNotNull(logger);
    }

    @Override
    public void run() {
      MemoryUnit freeSpaceWorkingDirectory;
      try {
        freeSpaceWorkingDirectory = systemInformationProvider.getFreeSpaceWorkingDir();
      } catch (SystemEnvironmentException e) {
        // Reported without throwing: per ScheduledExecutorService, a thrown exception would suppress
        // all later runs of this task.
        Thread current = Thread.currentThread();
        // The thread factory set this handler on the thread, so the failure reaches the injected
        // uncaughtExceptionHandler.
        current.getUncaughtExceptionHandler().uncaughtException(current, new RuntimeException(e));
        return;
      }
      // Exactly 10 MB passes; with 9 MB free, for example, the check fails and the application is
      // stopped.
      if (!freeSpaceWorkingDirectory.isGreaterEqualThan(MIN_FREE_SPACE)) {
        String message = String.format("Only %s free space in working directory.", freeSpaceWorkingDirectory);
        logger.logf(Level.SEVERE, message);
        errorTriggerExecutor.executeErrorTrigger(message);
        application.stop();
      }
    }
  }
}
