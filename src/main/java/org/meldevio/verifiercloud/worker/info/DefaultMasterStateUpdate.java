/*
 * Builds a snapshot of the worker's runtime state and sends it, together with the executor's
 * state, to the master. sendStateUpdateToMaster reads the executor state and the runtime
 * information and passes both to the master connection. Runtime information comes through a cache
 * whose provider calls collectData. collectData runs the slower system queries as parallel tasks
 * on a daemon thread pool, then joins their results into one WorkerRuntimeInformation. A cached
 * snapshot whose worker state differs from the model's current state is dropped and rebuilt, so
 * the cache cannot hide a change of worker state.
 */
package org.meldevio.verifiercloud.worker.info;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.global.util.system.UserInformationProvider;
import org.meldevio.verifiercloud.global.util.system.cache.InstanceProvider;
import org.meldevio.verifiercloud.global.util.system.cache.OneValueCache;
import org.meldevio.verifiercloud.global.util.time.UptimeMeasurer;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerStatistic;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.Executor;
import org.meldevio.verifiercloud.worker.run.WorkerModel;

public class DefaultMasterStateUpdate implements MasterStateUpdate {

    private final Logger logger;

    /**
     * Runs the per-item collection tasks submitted by collectData; it is created once in the
     * constructor and shared by every collection.
     */
    private final ExecutorService executorService;

    /**
     * Holds the WorkerRuntimeInformation built by InformationProvider; it is set up with a 500 ms
     * interval in the constructor and read only by collectRuntimeInformation.
     */
    private final OneValueCache<WorkerRuntimeInformation,
            SystemEnvironmentException> cache;

    private final Executor executor;

    private final WorkerModel workerSystem;

    private final MasterConnection masterConnection;

    private final WorkerFileStorage workerFileStorage;

    private final UserInformationProvider userInformationProvider;

    private final SystemInformationProvider systemInformationProvider;

    private final WorkerStatisticProvider workerStatisticProvider;

    private final UptimeMeasurer uptimeMeasurer = new UptimeMeasurer();

    @Inject
    public DefaultMasterStateUpdate(
            UserInformationProvider userInformationProvider,
            SystemInformationProvider systemInformationProvider,
            WorkerModel workerSystem,
            Executor executor,
            MasterConnection masterConnection,
            WorkerFileStorage workerFileStorage,
            WorkerStatisticProvider workerStatisticProvider,
            UncaughtExceptionHandler uncaughtExceptionHandler,
            Logger logger) {

        this.logger = checkNotNull(logger);

        this.userInformationProvider = checkNotNull(userInformationProvider);

        this.systemInformationProvider = checkNotNull(systemInformationProvider);

        this.workerStatisticProvider = workerStatisticProvider;
        // initialize runs here once, before the cache exists and so before any collection task can
        // call getWorkerStatistic.
        workerStatisticProvider.initialize();

        this.executor = checkNotNull(executor);

        this.workerSystem = checkNotNull(workerSystem);

        this.masterConnection = checkNotNull(masterConnection);

        this.workerFileStorage = checkNotNull(workerFileStorage);

        // Daemon threads do not keep the JVM running at shutdown. The name format gives threads
        // names like StateUpdateCollector-0, and the injected handler receives any exception that
        // escapes one of these threads.
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("StateUpdateCollector-%d")
                .setUncaughtExceptionHandler(uncaughtExceptionHandler)
                .build();
        // A cached pool creates threads on demand and reuses idle ones, so all eight tasks of one
        // collection can run at the same time.
        this.executorService = Executors.newCachedThreadPool(threadFactory);

        // The cache is given the 500 ms interval and InformationProvider, which calls collectData
        // whenever the cache needs a new value.
        this.cache = new OneValueCache<>(
                TimeInterval.milliseconds(500),
                new InformationProvider()
        );
    }

    @Override
    public void sendStateUpdateToMaster() throws IOException, SystemEnvironmentException {
        // The executor state is read fresh on every call, while the runtime information may come
        // from the cache. An IOException from the connection propagates to the caller.
        ExecutorState stateDescription = collectExecutorState();
        WorkerRuntimeInformation workerRuntimeInformation = collectRuntimeInformation();
        masterConnection.sendStateUpdate(stateDescription, workerRuntimeInformation);

    }

    /**
     * This method provides information about the executor
     */
    @Override
    public ExecutorState collectExecutorState() {
        return executor.getExecutorState();
    }

    /**
     * This method provides information about the worker
     */
    @Override
    public WorkerRuntimeInformation collectRuntimeInformation() throws SystemEnvironmentException {

        long initialTimeNanos = 0;

        // Time is measured only when INFO could be logged, which avoids the nanoTime calls
        // otherwise.
        if (logger.wouldLog(Level.INFO)) {
            initialTimeNanos = System.nanoTime();
        }

        WorkerRuntimeInformation runtimeInfo = cache.get();

        // If the worker state in the cached snapshot no longer matches the model, the cache is
        // invalidated and get is called again, so a new snapshot is requested that carries the
        // current state.
        if (runtimeInfo.getState() != workerSystem.getWorkerState()) {
            cache.invalidate();
            runtimeInfo = cache.get();
        }

        if (logger.wouldLog(Level.INFO)) {
            long endTimeNanos = System.nanoTime();

            long duration = endTimeNanos - initialTimeNanos;
            // A collection over 10 ms (10,000,000 ns) logs at INFO and a faster one at ALL. For
            // example, 12,000,000 ns logs at INFO and 3,000,000 ns at ALL.
            Level level = (duration > 10_000_000L) ? Level.INFO : Level.ALL;

            logger.logf(level,
                    "Required time for information collection: %s ns", duration);
        }

        return runtimeInfo;
    }

    /**
     * All eight queries are submitted before any result is awaited, so they overlap and the total
     * wait is about that of the slowest query rather than the sum of all of them.
     */
    private WorkerRuntimeInformation collectData()
            throws SystemEnvironmentException {

        Future<LoadData> load = getLoad();
        Future<MemoryUnit> availableMemory = getAvailableMemory();

        Future<ImmutableSet<String>> activeUsers = getActiveUsers();
        Future<ImmutableSet<String>> activePrograms = getActivePrograms();

        Future<MemoryUnit> usableMemory = getUsableMemory();
        Future<Map<Integer, MemoryUnit>> availableNumaMemory = getAvailableNumaMemory();
        Future<ImmutableSet<Processor>> unusableProcessors = getUnusableProcessors();
        Future<WorkerStatistic> workerStatistic = getWorkerStatistic();

        try {
            // Arguments are evaluated left to right, so the worker state and both free-space
            // values are read on this thread while the tasks run. Each get then blocks until its
            // own task finishes.
            return new WorkerRuntimeInformation(workerSystem.getWorkerState(),
                    systemInformationProvider.getFreeSpaceWorkingDir(),
                    systemInformationProvider.getFreeSpaceTemp(),
                    load.get(),
                    availableMemory.get(),
                    availableNumaMemory.get(),
                    uptimeMeasurer.getUptime(),
                    workerSystem.isUsercheckActive(),
                    activeUsers.get(),
                    activePrograms.get(),
                    workerFileStorage.getFileStorageInformation(),
                    unusableProcessors.get(),
                    usableMemory.get(),
                    workerStatistic.get()
            );
        } catch (InterruptedException | ExecutionException e) {
            // An ExecutionException wraps whatever a task threw. A SystemEnvironmentException from
            // a provider is rethrown unwrapped, so callers see the original. Any other failure,
            // including an interrupt while waiting, is logged and wrapped in a new
            // SystemEnvironmentException.
            if (e.getCause() instanceof SystemEnvironmentException) {
                throw (SystemEnvironmentException) e.getCause();
            }

            logger.logf(Level.SEVERE, e,
                    "Unexpected Exception: %s", e);

            throw new SystemEnvironmentException(e);
        }
    }

    /**
     * This is the adapter handed to the cache; as an inner class, it calls collectData on the
     * enclosing instance.
     */
    private class InformationProvider implements InstanceProvider<WorkerRuntimeInformation,
            SystemEnvironmentException> {
        @Override
        public WorkerRuntimeInformation getInstance() throws SystemEnvironmentException {
            return collectData();
        }
    }

    /**
     * This method and each similar method below submit one provider call to the pool and return
     * its Future at once without waiting. This lets collectData start every task before joining
     * any of them.
     */
    private Future<LoadData> getLoad() {
        return executorService.submit(new Callable<LoadData>() {
            @Override
            public LoadData call() throws Exception {
                return systemInformationProvider.getLoad();
            }
        });
    }

    private Future<MemoryUnit> getAvailableMemory() {
        return executorService.submit(new Callable<MemoryUnit>() {
            @Override
            public MemoryUnit call() throws Exception {
                return systemInformationProvider.getAvailableMemory();
            }
        });
    }

    private Future<Map<Integer, MemoryUnit>> getAvailableNumaMemory() {
        return executorService.submit(new Callable<Map<Integer, MemoryUnit>>() {
            @Override
            public Map<Integer, MemoryUnit> call() throws Exception {
                return systemInformationProvider.getAvailableNumaMemory();
            }
        });
    }

    private Future<MemoryUnit> getUsableMemory() {
        return executorService.submit(new Callable<MemoryUnit>() {
            @Override
            public MemoryUnit call() throws Exception {
                return systemInformationProvider.getUsableMemory();
            }
        });
    }

    private Future<ImmutableSet<String>> getActiveUsers() {
        return executorService.submit(new Callable<ImmutableSet<String>>() {
            @Override
            public ImmutableSet<String> call() throws Exception {
                return userInformationProvider.getActiveUsers();
            }
        });
    }

    private Future<ImmutableSet<String>> getActivePrograms() {
        return executorService.submit(new Callable<ImmutableSet<String>>() {
            @Override
            public ImmutableSet<String> call() throws Exception {
                return userInformationProvider.getActivePrograms();
            }
        });
    }

    private Future<ImmutableSet<Processor>> getUnusableProcessors() {
        return executorService.submit(new Callable<ImmutableSet<Processor>>() {
            @Override
            public ImmutableSet<Processor> call() throws Exception {
                return systemInformationProvider.getUnusableProcessors();
            }
        });
    }

    private Future<WorkerStatistic> getWorkerStatistic() {
        return executorService.submit(new Callable<WorkerStatistic>() {
            @Override
            public WorkerStatistic call() throws Exception {
                return workerStatisticProvider.getWorkerStatistic();
            }
        });
    }


}
