/*
 * Turns each startWorker call into a StartWorkerRunnable and hands it to a cached pool of daemon
 * threads, so the caller returns at once while the SSH work runs in the background. The runnable
 * receives the master's own hostname, the configured ping requirement, the result-file limit and
 * the statistics collector. If the master's hostname cannot be resolved, no runnable is created
 * and the whole application is stopped.
 */
package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.statistics.StatisticsCollector;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * Responsible for starting workers for given hosts. All workers are indirectly
 * started via {@link StartWorkerRunnable} from the {@link ExecutorService}
 * {@link #workerStartup}. Therefore every call to {@link #startWorker(WorkerStartInformation, String, int)}
 * has to stage the necessary information, but the actual start only happens asynchronously.
 */
public class DefaultWorkerStarter implements WorkerStarter {

    private final ApplicationService master;

    private final Logger logger;

    private final SystemInformationProvider sysInfoProvider;

    private final StatisticsCollector statisticsCollector;

    private final ExecutorService workerStartup;

    private final boolean requirePingReachability;

    private final int maxRunResultFiles;

    @Inject
    public DefaultWorkerStarter(SystemInformationProvider sysInfoProvider,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            Logger logger,
            ApplicationService master,
            StatisticsCollector statisticsCollector,
            @Named("require-ping-reachability") Boolean requirePingReachability,
            @Named("max-run-result-files") Integer maxRunResultFiles) {
        this.master = master;
        this.sysInfoProvider = checkNotNull(sysInfoProvider);
        this.logger = checkNotNull(logger);
        this.statisticsCollector = checkNotNull(statisticsCollector);
        this.requirePingReachability = requirePingReachability;
        this.maxRunResultFiles = maxRunResultFiles;

        // Daemon threads do not keep the JVM alive on shutdown. Uncaught exceptions from a start
        // go to the injected handler, and threads are named WorkerStartup-0, WorkerStartup-1 and
        // so on.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true)
                .setNameFormat("WorkerStartup-%d").setUncaughtExceptionHandler(uncaughtExceptionHandler).build();
        // A cached pool creates threads as needed, so several hosts can be started at the same
        // time.
        this.workerStartup = Executors.newCachedThreadPool(threadFactory);
    }

    @Override
    public void startWorker(final WorkerStartInformation workerStartInformation,
            String workerId, final int masterToWorkerPort) {
        try {
            // The master hostname is looked up on every call. tryHarder is always true here, so
            // each start runs the remote disk-space check. The port argument becomes the
            // runnable's worker-to-master port.
            StartWorkerRunnable startWorkerRunnable = new StartWorkerRunnable(workerStartInformation, sysInfoProvider.getHostname(), workerId, maxRunResultFiles,
                    true, masterToWorkerPort, requirePingReachability, statisticsCollector, logger);

            workerStartup.execute(startWorkerRunnable);
        } catch (UnknownHostException e) {
            logger.logf(Level.SEVERE, "Starting worker failed. Could not determine hostname (of master).");
            // A start without a master hostname cannot succeed, so the whole master is stopped
            // rather than retrying on each later call.
            master.stop();
        }
    }

}
