/*
 * Contract through which the worker model runs work: register a partition listener, add a run with
 * its processors and memory limits, post file, finish and cancel requests per run, release all
 * partitions, report state and stop. StateBasedExecutor implements it with one WorkerPartition per
 * Run.
 */
package org.meldevio.verifiercloud.worker.run;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public interface Executor {

    ExecutorState getExecutorState();

    void registerStateListener(PartitionStateListener listener);

    void stop();
    
    void release();

    /**
     * A SystemEnvironmentException from here makes DelegatingWorkerModel switch the worker to
     * ERROR.
     */
    void addRun(Run run, String runCollectionId, ImmutableSet<Processor> processors, ImmutableMap<Integer, MemoryUnit> memoryLimitation) throws SystemEnvironmentException;

    CheckedFuture<FileContent, FileNotAvailableException> requestFile(Run run, HashCode fileHash);

    void finishRun(Run run);

    void cancelRun(Run run);

}
