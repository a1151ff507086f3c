/*
 * Handles uncaught exceptions for the worker. Each exception is first recorded as a crash report.
 * Only the first one goes through the inherited stop-and-error-trigger handling, and any later one
 * logs and ends the process at once.
 */
package org.meldevio.verifiercloud.worker;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.StopAppAndExecuteErrorTriggerUncaughtExceptionHandler;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.worker.info.WorkerCrashReportSender;

/**
 * Handles uncaught exceptions in the worker.
 */
public class WorkerExceptionHandler extends StopAppAndExecuteErrorTriggerUncaughtExceptionHandler {

    /**
     * True if a previous exception occurred. The handler has actually already been shutting down the worker.
     */
    private final AtomicBoolean previousUncaughtException = new AtomicBoolean(false);

    /**
     * The class sending crash reports to the master.
     */
    private final WorkerCrashReportSender exceptionMessageSender;

    @Inject
    public WorkerExceptionHandler(ApplicationService worker, ErrorTriggerExecutor errorTriggerExecutor, WorkerCrashReportSender exceptionMessageSender, Logger logger) {
        super(worker, errorTriggerExecutor, logger);
        this.exceptionMessageSender = Preconditions.checkNotNull(exceptionMessageSender);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        exceptionMessageSender.addCrashReport(e);

        // getAndSet makes exactly one exception, from any thread, take the inherited path; each
        // later one sees true and calls System.exit with status 2 without the inherited handling.
        if (previousUncaughtException.getAndSet(true)) {
            getLogger().logf(Level.SEVERE, e, "Second uncaught exception %s in Thread %s.", e.getMessage(), t.getName());
            System.exit(2);
        } else {
            // Hands the first exception to the inherited handler, built with the worker service,
            // error trigger executor and logger passed to the constructor.
            super.uncaughtException(t, e);
        }
    }
}
