/*
 * Contract for reporting a worker's state to the master: it can build the executor state and the
 * runtime information separately, or send both together in one update.
 */
package org.meldevio.verifiercloud.worker.info;

import java.io.IOException;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;

public interface MasterStateUpdate {

    void sendStateUpdateToMaster() throws IOException, SystemEnvironmentException;

    WorkerRuntimeInformation collectRuntimeInformation() throws SystemEnvironmentException;

    ExecutorState collectExecutorState();

}
