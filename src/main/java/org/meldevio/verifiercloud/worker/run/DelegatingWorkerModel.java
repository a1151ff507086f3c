/*
 * Tracks the worker's overall state, decides whether runs are accepted, and forwards run work to
 * an Executor. finishInitialization moves INITIALIZING to AVAILABLE or USER_OCCUPIED and starts a
 * daemon timer task that looks for other logged-in users every two seconds and toggles between
 * those two states. A listener on the executor turns any partition ERROR into worker ERROR and
 * relays every partition change to the WorkerStateListeners. Runs are accepted only while
 * AVAILABLE, and stop cancels the timer, sets STOPPING and stops the executor.
 */
package org.meldevio.verifiercloud.worker.run;

import com.google.common.base.Preconditions;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.UserInformationProvider;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerState;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;

public class DelegatingWorkerModel implements WorkerModel {

    private static final TimeInterval CHECK_INTERVAL = TimeInterval.seconds(2);

    private final Executor executor;
    /**
     * Whether logged-in users make the worker unavailable; atomic because setUsercheck and the
     * timer thread both use it.
     */
    private final AtomicBoolean usercheck;
    private final UserInformationProvider userInformationProvider;
    private final Logger logger;
    /**
     * Volatile so the timer thread, executor callbacks and callers each see the latest write; the
     * read-check-write updates in the inner classes also lock on this model.
     */
    private volatile WorkerState state;
    private final List<WorkerStateListener> listeners;
    private final Timer heartbeatTimer;

    @Inject
    public DelegatingWorkerModel(Executor executor, Logger logger, @Named("stop-worker-on-userlogin") Boolean usercheck, UserInformationProvider userInformationProvider) {
        this.executor = Preconditions.checkNotNull(executor);
        this.logger = Preconditions.checkNotNull(logger);
        this.userInformationProvider = Preconditions.checkNotNull(userInformationProvider);
        this.usercheck = new AtomicBoolean(usercheck);
        this.listeners = Lists.newCopyOnWriteArrayList();
        executor.registerStateListener(new ErrorStateCheckingAndForwardingListener());
        this.state = WorkerState.INITIALIZING;
        // Daemon timer, so a scheduled user check does not keep the JVM running.
        this.heartbeatTimer = new Timer(true);
        Verify.verifyNotNull(state);
    }

    @Override
    public void finishInitialization() {
        Preconditions.checkState(getWorkerState().equals(WorkerState.INITIALIZING));
        boolean occupiedByUser;
        try {
            // With usercheck off the provider is never queried and the worker starts AVAILABLE.
            occupiedByUser = usercheck.get() && userInformationProvider.isOtherUserLoggedIn();
        } catch (SystemEnvironmentException e) {
            logger.logf(Level.WARNING, e, "Users cannot be determined.");
            // An unreadable user list counts as occupied, so the worker refuses runs rather than
            // risk running beside a user.
            occupiedByUser = true;
        }
        changeState(occupiedByUser ? WorkerState.USER_OCCUPIED : WorkerState.AVAILABLE);
        // Delay 0 and a 2000 ms period, so the first check runs at once; a second call fails the
        // precondition above because the state is no longer INITIALIZING.
        heartbeatTimer.schedule(new CheckUserRunnable(), 0L, CHECK_INTERVAL.toMilliseconds());
    }

    @Override
    public WorkerState getWorkerState() {
        return state;
    }

    @Override
    public void registerStateChangeListener(WorkerStateListener listener) {
        listeners.add(Preconditions.checkNotNull(listener));
    }

    @Override
    public void setUsercheck(boolean active) {
        // The swap succeeds only when the value really flips: with usercheck true,
        // setUsercheck(false) runs compareAndSet(true, false) and logs "inactive", while
        // setUsercheck(true) runs compareAndSet(false, true), fails and logs nothing. The timer
        // sees the new value on its next tick.
        if (usercheck.compareAndSet(!active, active)) {
            logger.logf(Level.FINER, "Usercheck is now %s.", active ? "active" : "inactive");
        }
    }

    @Override
    public boolean isUsercheckActive() {
        return usercheck.get();
    }

    @Override
    public void stop() {
        // Cancelling first prevents further scheduled user checks; STOPPING is then set directly,
        // without notifying listeners.
        heartbeatTimer.cancel();
        state = WorkerState.STOPPING;
        executor.stop();
    }

    @Override
    public void addRun(Run run, String runCollectionId, ImmutableSet<Processor> processors, ImmutableMap<Integer, MemoryUnit> memoryLimitation) throws WorkerNotAvailableException {
        if (state == WorkerState.AVAILABLE) {
            try {
                executor.addRun(run, runCollectionId, processors, memoryLimitation);
            } catch (SystemEnvironmentException e) {
                logger.logf(Level.SEVERE, e, "Error during partition preparation: %s", e.getMessage());
                // Nothing is rethrown: the caller returns normally while the worker moves to ERROR
                // and listeners are notified.
                changeState(WorkerState.ERROR);
            }
        } else {
            // Thrown for every state other than AVAILABLE, including INITIALIZING and
            // USER_OCCUPIED.
            throw new WorkerNotAvailableException();
        }
    }

    @Override
    public CheckedFuture<FileContent, FileNotAvailableException> requestFile(Run run, HashCode fileHash) {
        return executor.requestFile(run, fileHash);
    }

    @Override
    public void finishRun(Run run) {
        executor.finishRun(run);
    }

    @Override
    public void cancelRun(Run run) {
        logger.logf(Level.INFO, "Canceling %s.", run);
        executor.cancelRun(run);
    }

    private void changeState(WorkerState newState) {
        // Listeners run synchronously on the calling thread, after the new state is already
        // visible through getWorkerState.
        this.state = Preconditions.checkNotNull(newState);
        for (WorkerStateListener listener : listeners) {
            listener.stateChanged();
        }
    }

    private class ErrorStateCheckingAndForwardingListener implements PartitionStateListener {

        @Override
        public void stateChanged(WorkerPartition partition) {
            // ERROR in a single partition puts the whole worker in ERROR; in this class only stop
            // moves the state away from ERROR.
            if (partition.getCurrentState() == WorkerPartitionState.ERROR) {
                synchronized (DelegatingWorkerModel.this) {
                    state = WorkerState.ERROR;
                }
            }

            for (WorkerStateListener listener : listeners) {
                listener.stateChanged();
            }
        }
    }

    private class CheckUserRunnable extends TimerTask {

        @Override
        public void run() {
            // Read once per tick; the mark methods check the state again under the model lock
            // because it may have changed meanwhile.
            boolean workerMarkedOccupied = (state == WorkerState.USER_OCCUPIED);

            // With usercheck off, a worker still marked USER_OCCUPIED is freed at once and no user
            // lookup is made.
            if (!isUsercheckActive()) {
                if (workerMarkedOccupied) {
                    markAsFree();
                }
                return;
            }

            boolean occupiedByUser;
            try {
                occupiedByUser = userInformationProvider.isOtherUserLoggedIn();
            } catch (SystemEnvironmentException e) {
                logger.logf(Level.WARNING, e, "Unable to read user information because %s", e.getMessage());
                // As at startup, failing to read users counts as a logged-in user.
                occupiedByUser = true;
            }

            // Only transitions are acted on. Any state other than USER_OCCUPIED or ERROR, such as
            // STOPPING, becomes USER_OCCUPIED when a user is found.
            if (workerMarkedOccupied && !occupiedByUser) {
                markAsFree();
            } else if (!workerMarkedOccupied && occupiedByUser) {
                markAsOccupied();
            }
        }

        private void markAsOccupied() {
            synchronized (DelegatingWorkerModel.this) {
                // ERROR takes precedence over user occupation, so an erroring worker stays ERROR.
                if (state == WorkerState.ERROR) {
                    return;
                }
                state = WorkerState.USER_OCCUPIED;
            }
            logger.logf(Level.INFO, "Computer is used by other users.");
            for (WorkerStateListener listener : listeners) {
                listener.stateChanged();
            }
            // Called after listeners are notified; StateBasedExecutor responds by posting a
            // ReleaseEvent to every partition.
            executor.release();
        }

        private void markAsFree() {
            synchronized (DelegatingWorkerModel.this) {
                // Only USER_OCCUPIED becomes AVAILABLE here, so an ERROR or STOPPING set meanwhile
                // is kept.
                if (state != WorkerState.USER_OCCUPIED) {
                    return;
                }
                state = WorkerState.AVAILABLE;
            }
            logger.logf(Level.INFO, "Computer is no longer used by other users.");
            for (WorkerStateListener listener : listeners) {
                listener.stateChanged();
            }
        }
    }
}
