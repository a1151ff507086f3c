package org.meldevio.verifiercloud.worker;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.deadlocks.DeadlockDetection;
import org.meldevio.verifiercloud.global.util.disk_space.NoFreeDiskSpaceDetection;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.info.WorkerCrashReportSender;
import org.meldevio.verifiercloud.worker.maintenance.WorkingDirectoryCleanup;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.WorkerModel;
import org.meldevio.verifiercloud.worker.run.WorkerStateListener;

/**
 * The worker including the worker model.
 */
public class Worker implements ApplicationService {

    /**
     * The maximally allowed delay to wait for a connection to the master.
     */
    private final TimeInterval MAXTIME_WAIT_FOR_CONNECTION = TimeInterval.seconds(30);

    /**
     * The logger of the worker.
     */
    private final Logger logger;

    /**
     * The communication between master and worker.
     */
    private final MasterConnection masterConnection;

    /**
     * The listener notified about worker state changes.
     */
    private final WorkerStateListener workerStateListener;

    /**
     * The interface to the files stored on the worker.
     */
    private final WorkerFileStorage files;

    /**
     * The worker model storing all worker relevant information.
     */
    private final WorkerModel workerModel;

    /**
     * The working directory within the worker.
     */
    private final Path workingDir;

    /**
     * The class handling crash reports. Stores all thrown exceptions. These can be send as crash report to the master.
     */
    private final WorkerCrashReportSender exceptionMessageSender;

    /**
     * The handling of uncaught exceptions within the worker.
     */
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private final ErrorTriggerExecutor errorTriggerExecutor;

    /**
     * Detect deadlocks while the worker is running.
     */
    private volatile DeadlockDetection deadlockDetection;

    /**
     * Detect missing disk space in the working directory.
     */
    private final NoFreeDiskSpaceDetection noFreeDiskSpaceDetection;

    /**
     * Information about the worker system.
     */
    private final SystemInformationProvider systemInfoProvider;

    /**
     * Flag used to avoid that the worker tries to shut down multiple times.
     */
    private final AtomicBoolean workerStoppedFlag = new AtomicBoolean(false);

    /**
     * Every dependency is null-checked, so a missing binding fails at construction rather than
     * later in start() or stop().
     */
    @Inject
    public Worker(MasterConnection masterConnection, WorkerStateListener workerStateListener, WorkerFileStorage workerFileStorage,
                  SystemInformationProvider systemInfoProvider, WorkerModel workerModel, @Named("workingDir") Path workingDir,
                  WorkerCrashReportSender exceptionMessageSender, NoFreeDiskSpaceDetection noFreeDiskSpaceDetection,
                  Thread.UncaughtExceptionHandler uncaughtExceptionHandler, ErrorTriggerExecutor errorTriggerExecutor, Logger logger) {
        this.logger = Preconditions.checkNotNull(logger);
        this.exceptionMessageSender = Preconditions.checkNotNull(exceptionMessageSender);
        this.uncaughtExceptionHandler = Preconditions.checkNotNull(uncaughtExceptionHandler);
        this.errorTriggerExecutor = Preconditions.checkNotNull(errorTriggerExecutor);
        this.masterConnection = Preconditions.checkNotNull(masterConnection);
        this.workerStateListener = Preconditions.checkNotNull(workerStateListener);
        this.workerModel = Preconditions.checkNotNull(workerModel);
        this.files = Preconditions.checkNotNull(workerFileStorage);
        this.workingDir = Preconditions.checkNotNull(workingDir);
        this.systemInfoProvider = Preconditions.checkNotNull(systemInfoProvider);
        this.noFreeDiskSpaceDetection = Preconditions.checkNotNull(noFreeDiskSpaceDetection);
    }

    /**
     * Initializes the file storage, connects to the master and finishes the initialization of the worker model.
     */
    @Override
    public void start() {

        // Detect deadlocks while the worker is running.
        deadlockDetection = new DeadlockDetection(errorTriggerExecutor, logger);
        // Started first so that deadlocks during the rest of startup are detected as well.
        deadlockDetection.start();

        // Define the behaviour in case of an exception.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        // The per-thread handler takes precedence over the default one. Setting both makes this
        // thread and all threads without their own handler use the worker's handler.
        Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandler);

        // Add a safety hook in case of other errors like stopping via interrupts.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }));

        // Failing to resolve the hostname aborts the start as a crash: a report is recorded and
        // the error trigger runs.
        try {
            logger.logf(Level.INFO, "Starting worker on %s.", systemInfoProvider.getHostname());
        } catch (final UnknownHostException e) {
            logger.logf(Level.SEVERE, "Starting worker failed. Could not determine hostname.");
            stop(e);
            return;
        }

        // Registered before finishInitialization() so the listener sees the state changes that
        // follow initialization.
        workerModel.registerStateChangeListener(workerStateListener);

        // Initialize the file storage under the worker's working directory.
        try {
            files.initializeFileStorage(workingDir);
        } catch (IOException e) {
            logger.logf(Level.SEVERE, e, "Cannot initialize file storage: %s.", e.getMessage());
            stop(e);
            return;
        }

        // Waits at most 30 seconds. Failure, timeout, interruption and an execution error all call
        // plain stop(), so unlike the other failed steps they add no crash report and run no error
        // trigger.
        Future<Boolean> connectionAttempt = masterConnection.connectToMaster();
        try {
            // Wait for the connection. If it was not successful stop the worker.
            boolean successOfConnection = connectionAttempt.get(MAXTIME_WAIT_FOR_CONNECTION.toMilliseconds(), TimeUnit.MILLISECONDS);

            if (!successOfConnection) {
                logger.logf(Level.SEVERE, "Connection to master failed.");
                stop();
                return;
            }

            logger.logf(Level.INFO, "Connection to master established.");
        } catch (final InterruptedException | ExecutionException | TimeoutException e) {
            logger.logf(Level.SEVERE, e, "Exception when connecting: %s", e.getMessage());
            stop();
            return;
        }

        try {
            // Initially clean up the working directory.
            MemoryUnit deltedFiles = new WorkingDirectoryCleanup(workingDir, logger).cleanUpOldFiles();
            logger.logf(Level.INFO, "Removed %s of old data.", deltedFiles);
        } catch (final IOException e) {
            logger.logf(Level.SEVERE, e, "IOException during initial cleanup: %s", e.getMessage());
            stop(e);
            return;
        }


        try {
            // Indexing comes after the cleanup, so the index covers only the files that remain.
            files.indexFiles();
        } catch (final IOException e) {
            logger.logf(Level.SEVERE, e, "Cannot index file storage: %s.", e.getMessage());
            stop(e);
            return;
        }

        // Crash reports go to the master, so they are sent only once the connection exists.
        exceptionMessageSender.sendAllCrashReportsToMaster();

        noFreeDiskSpaceDetection.start();

        // Done last, after storage is indexed and disk space monitoring runs. Any early return
        // above leaves the model unfinished and the worker stopped.
        workerModel.finishInitialization();
    }

    /**
     * Stops the worker. Only the first call has an effect. The logger is not stopped.
     */
    @Override
    public void stop() {
        // getAndSet makes only the first caller proceed, even when the shutdown hook, the
        // exception handler and start() call this concurrently.
        if (workerStoppedFlag.getAndSet(true)) {
            return;
        }

        logger.logf(Level.INFO, "Stopping worker.");

        noFreeDiskSpaceDetection.stop();

        if (deadlockDetection != null) {
            deadlockDetection.stop();
        }

        // Stop the worker model.
        workerModel.stop();

        // Stop the connection to the master.
        masterConnection.stopConnection();
    }

    /**
     * Stop the worker due to an exception. Execute the error trigger command when shutting down.
     *
     * @param e the exception causing the stop.
     */
    public void stop(final Throwable e) {
        // The crash report and the error trigger happen on every call. Only the shutdown inside
        // stop() is limited to the first call.
        exceptionMessageSender.addCrashReport(e);
        errorTriggerExecutor.executeErrorTrigger(e, "Stopping worker caused by:");
        stop();
    }
}
