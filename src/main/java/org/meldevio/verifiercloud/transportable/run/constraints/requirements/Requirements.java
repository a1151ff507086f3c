package org.meldevio.verifiercloud.transportable.run.constraints.requirements;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * The hardware requirements a run needs for its execution,
 * which can be converted into {@link ScheduledRequirements} with respect to the given workers.
 */
public interface Requirements extends Serializable {


    /**
     * Number of processors the run needs; the implementations shown keep it at one or more.
     */
    public abstract int getProcessorRequirements();

    /**
     * Acceptable CPU models, matched as substrings of a host's CPU name. Their order sets the
     * preference when one model is chosen for scheduling.
     */
    public abstract List<String> getCPURequirements();

    public abstract Optional<MemoryUnit> getMemoryRequirements();

    public abstract boolean requireCgroups();

    /**
     * TODO replace with linux cpu set mask?
     */
    public abstract boolean isSatisfiedBy(MemoryUnit availableMemory,
                                          Map<Integer, MemoryUnit> freeNumaMemory,
                                          Set<Processor> usableProcessors,
                                          int maxUsableCoresPerSoket,
                                          HostInformation hostInformation);

    /**
     * Narrows the CPU model list to one model, preferring models of the given workers; the choice
     * is logged.
     */
    public abstract ScheduledRequirements toScheduledRequirements(List<WorkerSummary> workers, Logger logger);
}
