/*
 * Runs each accepted Run in its own WorkerPartition and drives it only by posting events: prepare
 * on add, file requests, finish, cancel and release. Partitions are kept in a synchronized map
 * keyed by Run and all receive the same event-handler thread, file storage, master connection and
 * listener list. An internal listener removes a partition from the map once it reaches
 * EXECUTION_STOPPED or ERROR, which is what lets stop return after cancelling every run. Calls for
 * unknown runs are ignored, except file requests, whose future fails at once.
 */
package org.meldevio.verifiercloud.worker.run;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.energy.NullEnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.state_machine.DefaultWorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;
import org.meldevio.verifiercloud.worker.run.state_machine.events.CancelRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.Event;
import org.meldevio.verifiercloud.worker.run.state_machine.events.FinishedRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.PrepareRunEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.ReleaseEvent;
import org.meldevio.verifiercloud.worker.run.state_machine.events.RequestFileEvent;

public class StateBasedExecutor implements Executor {

    /**
     * Holds only partitions not yet finished; iterating over its views requires holding the map's
     * own lock.
     */
    private final Map<Run, WorkerPartition> partitions = Collections.synchronizedMap(new HashMap<Run, WorkerPartition>());
    private final WorkerFileStorage workerFileStorage;
    private final MasterConnection masterConnection;
    private final boolean suppressCleanup;
    private final int maxRunResultFiles;
    private final Logger logger;
    /**
     * Copy-on-write so listeners can be added while partitions iterate it; the same list object is
     * passed to every partition.
     */
    private final List<PartitionStateListener> partitionStateListener = Lists.newCopyOnWriteArrayList();
    private final SystemInformationProvider systemInformationProvider;
    private final ExecutorService eventHandler;
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    private final EnergyMeasurement energyMeasurement = new NullEnergyMeasurement();

    /**
     * Set under this object's lock, the same lock addRun holds while checking it, so a run is
     * either in the map before stop copies it or rejected.
     */
    private volatile boolean stopped = false;

    @Inject
    public StateBasedExecutor(MasterConnection masterConnection, SystemInformationProvider sysInfoProvider, Logger logger,
                              WorkerFileStorage workerFileStorage, Thread.UncaughtExceptionHandler exceptionHandler,
                              @Named("no-cleanup") boolean suppressCleanup, @Named("max-run-result-files") Integer maxRunResultFiles) {
        this.workerFileStorage = Preconditions.checkNotNull(workerFileStorage);
        this.masterConnection = Preconditions.checkNotNull(masterConnection);
        this.suppressCleanup = suppressCleanup;
        this.maxRunResultFiles = maxRunResultFiles;
        this.logger = Preconditions.checkNotNull(logger);
        this.exceptionHandler = exceptionHandler;
        this.systemInformationProvider = Preconditions.checkNotNull(sysInfoProvider);
        // Keeps the map pruned on every partition state change.
        partitionStateListener.add(new PartionsCleaner());
        ThreadFactoryBuilder tfb = new ThreadFactoryBuilder()
                                       .setDaemon(true)
                                       .setNameFormat(DefaultWorkerPartition.class.getSimpleName() + "-EventHandler-%d")
                                       .setUncaughtExceptionHandler(exceptionHandler);
        // One daemon thread, handed to every partition through its constructor, named after
        // DefaultWorkerPartition with a running number and reporting uncaught exceptions to the
        // injected handler.
        this.eventHandler = Executors.newSingleThreadExecutor(tfb.build());
    }

    @Override
    public ExecutorState getExecutorState() {
        ExecutorState state;
        // Locks the map because FluentIterable.transform is a lazy view: partition information is
        // read only when ExecutorState traverses it, and a synchronized map's values must be
        // iterated under its lock.
        synchronized (partitions) {
            Iterable<WorkerPartitionInformation> partitions = FluentIterable
                    .from(this.partitions.values())
                    .transform(new ExtractPartitionInformationFunction());
            state = new ExecutorState(partitions);
        }
        return state;
    }

    @Override
    public void registerStateListener(PartitionStateListener listener) {
        partitionStateListener.add(Preconditions.checkNotNull(listener));
    }

    @Override
    public void stop() {
        Event event = new CancelRunEvent();
        synchronized (this) {
            stopped = true;
        }
        // Copied after stopped is set, so it contains every run addRun managed to register; later
        // addRun calls are rejected.
        Collection<WorkerPartition> partitions = ImmutableList.copyOf(this.partitions.values());
        for (WorkerPartition partition : partitions) {
            partition.addEvent(event);
        }

        while (true) {
            try {
                // Polls every 500 ms until the cleaner has removed every partition, meaning each
                // reached EXECUTION_STOPPED or ERROR; an interrupt restarts the wait instead of
                // ending it.
                while (this.partitions.size() != 0) {
                    Thread.sleep(500L);
                }
                break;
            } catch (InterruptedException e) {
            }
        }

        // Shut down only once the map is empty, then waits for queued tasks with no time limit,
        // again resuming on interrupt.
        this.eventHandler.shutdown();
        while(true) {
            try {
                while (!this.eventHandler.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)) {}
                break;
            } catch (InterruptedException e) {
            }
        }

    }

    @Override
    public void addRun(Run run, String runCollectionId, ImmutableSet<Processor> processors, ImmutableMap<Integer, MemoryUnit> memoryLimitation) throws SystemEnvironmentException {
        // An empty processor set fails with IllegalArgumentException before any host information
        // is read.
        Preconditions.checkArgument(!processors.isEmpty());
        // May throw SystemEnvironmentException, which leaves the map unchanged and propagates to
        // the caller.
        HostInformation hostInfo = systemInformationProvider.getHostInformation();
        // Built before the stopped check, so a stopping executor still constructs the partition
        // but never stores it.
        WorkerPartition newPartition = new DefaultWorkerPartition(partitionStateListener, runCollectionId, processors, memoryLimitation, hostInfo, eventHandler,
                                           workerFileStorage, masterConnection, exceptionHandler, suppressCleanup, maxRunResultFiles, energyMeasurement, logger);
        synchronized (this) {
            if (!stopped) {
                // Stored before the PrepareRunEvent is posted, so lookups and the cleaner can find
                // the partition as soon as its preparation starts.
                partitions.put(run, newPartition);
                logger.logf(Level.INFO, "Created partition %s for %s.", newPartition.getId(), run);
                Event event = new PrepareRunEvent(run);
                newPartition.addEvent(event);
            } else {
                masterConnection.rejectRun(run, "Stopping worker cannot proecess a new run.", false);
            }
        }
    }

    @Override
    public CheckedFuture<FileContent, FileNotAvailableException> requestFile(Run run, final HashCode fileHash) {
        // The lock keeps the partition from being removed between containsKey and get.
        synchronized (this.partitions) {
            if (!this.partitions.containsKey(run)) {
                // Unknown or already removed runs get an already failed future carrying the hash
                // and the reason.
                return Futures.immediateFailedCheckedFuture(new FileNotAvailableException(fileHash, run + " is unknown."));
            }
            SettableFuture<FileContent> futureFileContent = SettableFuture.create();
            Event event = new RequestFileEvent(fileHash, futureFileContent);
            this.partitions.get(run).addEvent(event);

            // Any failure of futureFileContent is mapped to a FileNotAvailableException carrying
            // the requested hash and the cause.
            return Futures.makeChecked(futureFileContent, new Function<Exception, FileNotAvailableException>() {
                @Override
                public FileNotAvailableException apply(Exception cause) {
                    return new FileNotAvailableException(fileHash, cause);
                }
            });
        }
    }

    @Override
    public void finishRun(Run run) {
        Event event = new FinishedRunEvent();
        // A single get on the synchronized map needs no extra lock; an unknown or already removed
        // run is ignored.
        WorkerPartition partition = partitions.get(run);
        if (partition != null) {
            partition.addEvent(event);
        }
    }

    @Override
    public void cancelRun(Run run) {
        Event event = new CancelRunEvent();
        // As in finishRun, an unknown run is ignored without error.
        WorkerPartition partition = partitions.get(run);
        if (partition != null) {
            partition.addEvent(event);
        }
    }
    
    @Override
    public void release() {
        Event event = new ReleaseEvent();
        Collection<WorkerPartition> partitions;
        // The copy is taken under the map lock and the events are posted after it is released, so
        // addEvent never runs while the map is locked.
        synchronized (this.partitions) {
            partitions = ImmutableList.copyOf(this.partitions.values());
        }
        for (WorkerPartition partition : partitions) {
            partition.addEvent(event);
        }
    }

    private void performPartitionsCleanup() {
        synchronized (partitions) {
            Iterator<Run> activeRunsIt = partitions.keySet().iterator();
            while (activeRunsIt.hasNext()) {
                Run run = activeRunsIt.next();
                WorkerPartition partition = partitions.get(run);
                // Only EXECUTION_STOPPED and ERROR count as finished; an entry in any other state
                // is kept.
                if ((partition.getCurrentState() != WorkerPartitionState.EXECUTION_STOPPED) &&
                        (partition.getCurrentState() != WorkerPartitionState.ERROR)) {
                    continue;
                }
                activeRunsIt.remove();
            }
        }
    }

    private static final class ExtractPartitionInformationFunction implements Function<WorkerPartition, WorkerPartitionInformation> {

        @Override
        public WorkerPartitionInformation apply(@Nonnull WorkerPartition partition) {
            // Rejects null despite @Nonnull, because that annotation is not enforced at runtime.
            Preconditions.checkNotNull(partition);
            return partition.getInformation();
        }
    }

    private class PartionsCleaner implements PartitionStateListener {

        @Override
        public void stateChanged(WorkerPartition partition) {
            // Runs on each state change of any partition and prunes every finished entry, not just
            // the one that changed.
            performPartitionsCleanup();
        }
    }
}
