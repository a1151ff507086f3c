/*
 * Keeps a table of worker hosts and, on a daemon timer, repeatedly asks a WorkerStarter to launch
 * a worker on every host that is due. Each host maps to an Optional timestamp: a present value is
 * the time of the last start attempt, and an absent value means the host is currently marked
 * available, so it gets no attempts. start() fills the table and schedules WorkerStartingTask.
 * addHost, removeAvailableHost and setHostStatus change the table later. The public methods and
 * the timer task all lock this instance, so the table is never read and changed at the same time.
 */
package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Ordering.natural;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * Responsible for starting the correct number of workers.
 *
 */
@Singleton
public class DefaultWorkerDispatcher implements WorkerDispatcher {

    /**
     * Routine bookkeeping messages are logged at FINER. start() checks this level before building
     * the sorted hostname list, so that list is only built when it would be printed.
     */
    private static final Level INFORMATION_LOGGING_LEVEL = Level.FINER;

    /**
     * Minimum gap between two start attempts on the same host. With the 5-second heartbeat, a
     * retry happens on the first tick at least 2 minutes after the previous attempt.
     */
    private static final TimeInterval WORKER_DISPATCHING = TimeInterval.minutes(2);

    /**
     * Package-visible because StartWorkerRunnable passes it as the time limit when it sets up a
     * reverse tunnel.
     */
    static final TimeInterval MAX_WORKER_STARTUP_TIME = TimeInterval.minutes(1);

    /**
     * Period of WorkerStartingTask, and so the finest resolution at which due hosts are noticed.
     */
    private static final TimeInterval HEARTBEAT_TIMER = TimeInterval.seconds(5);

    private final Logger logger;

    private final WorkerStarter workerStarter;

    private final int workerToMasterPort;

    /**
     * Only Optional.of(0L) or Optional.of(lastAttemptMillis) trigger attempts. A value of 0 makes
     * the host due on the next tick, because currentTime - 0 is far above two minutes. Absent
     * means no attempts until setHostStatus marks the host unavailable again. Keys are compared
     * with WorkerStartInformation equality, not by hostname.
     */
    private final Map<WorkerStartInformation, Optional<Long>> availableHosts = Maps.newHashMap();

    /* Keep track of timers managing worker startup */
    private final Timer heartbeatTimer = new Timer(getClass().getSimpleName() + "-Timer", true);

    /**
     * workerToMasterPort is unboxed in the constructor, so a null binding fails here with
     * NullPointerException. The other two arguments are null-checked explicitly.
     */
    @Inject
    public DefaultWorkerDispatcher(
            WorkerStarter workerStarter,
            @Named("worker-to-master-port") Integer workerToMasterPort,
            Logger logger) {
        this.workerStarter = checkNotNull(workerStarter);
        this.workerToMasterPort = workerToMasterPort;
        this.logger = checkNotNull(logger);
    }

    @Override
    public synchronized void start(final Collection<WorkerStartInformation> hosts) {
        for (WorkerStartInformation host : hosts) {
            final WorkerStartInformation canonicalWorkerHost = host;
            if (!availableHosts.containsKey(canonicalWorkerHost)) {
                availableHosts.put(canonicalWorkerHost, Optional.of(0l));
            } else {
                logger.logf(Level.WARNING, "Cannot add worker for host %s as duplicates are not allowed.",
                        canonicalWorkerHost.getHostname());
            }
        }

        if (logger.wouldLog(INFORMATION_LOGGING_LEVEL)) {
            // This list is built from the argument, not from the table, so rejected duplicates
            // still appear in it.
            final List<String> hostnames = FluentIterable.from(hosts).transform(new ExtractHostname()).toSortedList(natural());
            logger.logf(INFORMATION_LOGGING_LEVEL, "Initial list of workers: %s", Joiner.on(' ').join(hostnames));
        }

        // The task starts with no delay. Each call schedules another task on the same timer. After
        // stop() has cancelled the timer, java.util.Timer rejects scheduling with
        // IllegalStateException.
        heartbeatTimer.schedule(new WorkerStartingTask(), 0, HEARTBEAT_TIMER.toMilliseconds());
    }

    @Override
    public void stop() {
        heartbeatTimer.cancel();
    }

    @Override
    public synchronized ImmutableList<String> availableHosts() {
        // Lists every key, including hosts whose value is absent, in HashMap iteration order.
        return from(availableHosts.keySet()).transform(new ExtractHostname()).toList();
    }

    @Override
    public synchronized boolean removeAvailableHost(final String hostname) {
        // Only the first key with a matching hostname is removed. The method returns immediately
        // after the removal, so the key-set iteration never continues over the changed map.
        checkArgument(!Strings.isNullOrEmpty(hostname));

        for (WorkerStartInformation worker : availableHosts.keySet()) {
            if (worker.getHostname().equals(hostname)) {
                availableHosts.remove(worker);
                logger.logf(INFORMATION_LOGGING_LEVEL, "Removed worker %s from available workers.", hostname);
                return true;
            }
        }

        logger.logf(INFORMATION_LOGGING_LEVEL, "Cannot remove worker %s, host unknown.", hostname);
        return false;
    }

    @Override
    public synchronized void addHost(WorkerStartInformation host) {
        if (!availableHosts.containsKey(host)) {
            availableHosts.put(host, Optional.of(0l));
            logger.logf(INFORMATION_LOGGING_LEVEL, "Added worker %s to available workers.",
                    host.getHostname());
        } else {
            // ignore attempt to add duplicates
            logger.logf(Level.WARNING, "Cannot add worker for host %s as it is already available. Doing nothing.",
                    host);
        }
    }

    @Override
    public synchronized void setHostStatus(final String workerId, final boolean available) {
        checkNotNull(workerId);

        Optional<WorkerStartInformation> associatedWorkerStartInfo = Optional.absent();
        for (WorkerStartInformation info : availableHosts.keySet()) {
            if (info.getHostname().equals(workerId)) {
                associatedWorkerStartInfo = Optional.of(info);
            }
        }

        if (associatedWorkerStartInfo.isPresent()) {
            final Optional<Long> previousAttempt;
            if (available) {
                previousAttempt = Optional.absent();
            } else {
                previousAttempt = Optional.of(0l);
            }
            availableHosts.put(associatedWorkerStartInfo.get(), previousAttempt);
        }
    }

    /* ======================================================================================= */
    /* Helper Classes */
    /* ======================================================================================= */

    private static final class ExtractHostname implements Function<WorkerStartInformation, String> {

        @Override
        public String apply(@Nonnull WorkerStartInformation input) {
            checkNotNull(input);
            return input.getHostname();
        }
    }

    private class WorkerStartingTask extends TimerTask {

        @Override
        public void run() {
            // Takes the same lock as the synchronized public methods, so the table cannot change
            // during the scan. Entry.setValue is not a structural change, so iteration is not
            // disturbed by it.
            synchronized (DefaultWorkerDispatcher.this) {
                final long currentTime = System.currentTimeMillis();

                for (final Map.Entry<WorkerStartInformation, Optional<Long>> host : availableHosts.entrySet()) {
                    final Optional<Long> previousAttempt = host.getValue();
                    // Worked example: last attempt at 1,000,000 ms. Ticks at 1,115,000 (gap
                    // 115,000 < 120,000) skip the host. The tick at 1,120,000 or later (gap ≥
                    // 120,000) restarts it and stores that tick's time.
                    if (previousAttempt.isPresent() &&
                            currentTime - previousAttempt.get() >= WORKER_DISPATCHING.toMilliseconds()) {
                        // Update timer
                        host.setValue(Optional.of(currentTime));

                        // Start worker
                        final String workerId = host.getKey().getHostname();
                        // The hostname doubles as the worker id. startWorker only queues an
                        // asynchronous start, so the lock is not held while SSH commands run.
                        workerStarter.startWorker(host.getKey(), workerId, workerToMasterPort);
                    }
                }
            }
        }

    }

}
