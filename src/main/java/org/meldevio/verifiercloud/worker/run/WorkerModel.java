/*
 * Worker-level contract above the executor: a lifecycle through finishInitialization and stop, a
 * readable WorkerState with change listeners, a switch for the logged-in-user check, and run
 * operations. DelegatingWorkerModel implements it by forwarding run calls to an Executor.
 */
package org.meldevio.verifiercloud.worker.run;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerState;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public interface WorkerModel {

    void finishInitialization();

    WorkerState getWorkerState();

    void registerStateChangeListener(WorkerStateListener listener);

    void setUsercheck(boolean active);

    boolean isUsercheckActive();

    void stop();

    /**
     * DelegatingWorkerModel throws WorkerNotAvailableException unless the state is AVAILABLE.
     */
    void addRun(Run run, String runCollectionId, ImmutableSet<Processor> processors, ImmutableMap<Integer, MemoryUnit> memoryLimitation) throws WorkerNotAvailableException;

    CheckedFuture<FileContent, FileNotAvailableException> requestFile(Run run, HashCode fileHash);

    void finishRun(Run run);

    void cancelRun(Run run);

}
