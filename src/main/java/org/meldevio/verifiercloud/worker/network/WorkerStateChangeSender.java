/*
 * Forwards each worker state change to the master by calling sendStateUpdateToMaster on the
 * injected MasterStateUpdate. A failed send is logged as severe and rethrown unchecked, so the
 * failure reaches the code that fired the change.
 */
package org.meldevio.verifiercloud.worker.network;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.worker.info.MasterStateUpdate;
import org.meldevio.verifiercloud.worker.run.WorkerStateListener;

public class WorkerStateChangeSender implements WorkerStateListener {

    private final Logger logger;
    private final MasterStateUpdate masterStateUpdate;

    @Inject
    public WorkerStateChangeSender(MasterStateUpdate masterStateUpdate, Logger logger) {
        this.masterStateUpdate = Preconditions.checkNotNull(masterStateUpdate);
        this.logger = logger;
    }

    @Override
    public void stateChanged() {
        try {
            masterStateUpdate.sendStateUpdateToMaster();
        } catch (IOException|SystemEnvironmentException e) {
            logger.logf(Level.SEVERE, e, "IOException: %s", e.getMessage());
            // Wrapping in RuntimeException lets the checked failure leave stateChanged, which
            // declares none; in DelegatingWorkerModel's notify loops this also skips the listeners
            // after this one.
            throw new RuntimeException(e);
        }
    }
}
