/*
 * Holds a run's hardware requirements, with a list of acceptable CPU models, and decides whether a
 * host can run them. isSatisfiedBy checks, in order, the processor count, total free memory, CPU
 * model, cgroups and finally a NUMA fit over groups of sockets. Every step after the first runs
 * only while the earlier ones passed, except the CPU model loop, which always runs and whose
 * result is ANDed in. The scheduled form with one chosen model comes from the inherited
 * toScheduledRequirements.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.requirements;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.workerside.functional_idioms.EnoughAvailablMemoryOnNodes;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.EnoughAvailablProcessorsOnNodes;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.ProcessorsToMaxCountPerSocket;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.ProcessorsToSocketToNumOfProcessor;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.SetSizeComparator;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

@Immutable
public class DefaultRequirements extends AbstractRequirements {

    private static final long serialVersionUID = -6992045644508047316L;

    private final Optional<MemoryUnit> memoryRequirements;
    private final int processorRequirements;
    private final List<String> cpuRequirements;
    private final boolean requireCgroups;

    /* package */ DefaultRequirements(Optional<MemoryUnit> memoryRequirements,
                                      int processorRequirements,
                                      List<String> cpuRequirements,
                                      boolean requireCgroups) {

        // A processor requirement below one throws IllegalArgumentException; the CPU list is
        // copied into an ImmutableList, so later changes to the caller's list are not seen, and
        // copyOf throws on a null list or null entries.
        checkArgument(processorRequirements > 0, "%s is not a valid number of processors.", processorRequirements);

        this.memoryRequirements = checkNotNull(memoryRequirements);
        this.processorRequirements = processorRequirements;
        this.cpuRequirements = ImmutableList.copyOf(cpuRequirements);
        this.requireCgroups = requireCgroups;
    }

    @Override
    public Optional<MemoryUnit> getMemoryRequirements() {
        return memoryRequirements;
    }

    @Override
    public int getProcessorRequirements() {
        return processorRequirements;
    }

    @Override
    public List<String> getCPURequirements() {
        return cpuRequirements;
    }

    @Override
    public boolean requireCgroups() {
        return requireCgroups;
    }

    @Override
    public boolean isSatisfiedBy(MemoryUnit availableMemory,
                                 Map<Integer, MemoryUnit> availableNumaMemory,
                                 Set<Processor> usableProcessors,
                                 int maxUsableCoreCountPerSocket,
                                 HostInformation hostInformation) {

        checkArgument(maxUsableCoreCountPerSocket > 0);
        checkNotNull(usableProcessors);
        checkNotNull(hostInformation);
        checkNotNull(availableMemory);

        String actualCpuName = hostInformation.getCPUName();
        boolean offersCgroups = hostInformation.isCgroupsAvailable();

        boolean isSatisfied;
        // Example: with 4 processors required and up to 8 usable cores per socket, the value
        // ProcessorsToMaxCountPerSocket gives for the usable processors must reach 4. With 12
        // required and 8 per socket, the requirement exceeds one socket, so only the total number
        // of usable processors must reach 12.
        if (maxUsableCoreCountPerSocket >= processorRequirements) {
            int maxCoresPerSocket = ProcessorsToMaxCountPerSocket.INSTANCE.apply(usableProcessors);

            isSatisfied = (maxCoresPerSocket >= processorRequirements);
        } else {
            isSatisfied = (usableProcessors.size() >= processorRequirements);
        }

        if (isSatisfied && memoryRequirements.isPresent()) {
            /* check if the full memory requirements are satisfied by the available free memory */
            isSatisfied = availableMemory.isGreaterEqualThan(memoryRequirements.get());
        }

        /* check if the cpu name contains one of the required cpu models */
        boolean isCpuModelSatisfied = cpuRequirements.isEmpty();
        // Substring match against the host's CPU name. With an empty model list every host passes
        // this check.
        for (String cpuName : cpuRequirements) {
            if (actualCpuName.contains(cpuName)) {
                isCpuModelSatisfied = true;
                break;
            }
        }
        isSatisfied &= isCpuModelSatisfied;

        if (isSatisfied && requireCgroups) {
            /* check if the cgroups are required, then the worker must have cgroups available */
            isSatisfied = offersCgroups;
        }

        // Runs only when memory is required and the per-node memory map is non-empty; an empty map
        // skips it, leaving the total-memory result as the answer.
        if (isSatisfied && memoryRequirements.isPresent() && availableNumaMemory.size() > 0) {
            /* then: are there enough processors matching to the memory fit? */
            Map<Integer, Integer> socketToUsabelProcessorCount =
                ProcessorsToSocketToNumOfProcessor.INSTANCE.apply(usableProcessors);
            // The power set has 2^n subsets for n sockets, e.g. sockets {0, 1} give {}, {0}, {1}
            // and {0, 1}, each a candidate group of nodes for the run; Guava's Sets.powerSet
            // rejects input sets of more than 30 elements.
            Set<Set<Integer>> powerSetOfSockets = Sets.powerSet(socketToUsabelProcessorCount.keySet());

            List<Set<Integer>> sortedUsableNodes = FluentIterable.from(powerSetOfSockets)
                // filter away those nodes, that do not have enough free cores to fullfill the hardware requirements
                .filter(new EnoughAvailablProcessorsOnNodes(processorRequirements, socketToUsabelProcessorCount))
                // filter away those nodes, that do not have enough memory to fulfill the hardware requirements
                .filter(new EnoughAvailablMemoryOnNodes(memoryRequirements.get(), availableNumaMemory))
                // guava sort is stable
                .toSortedList(SetSizeComparator.INSTANCE);

            // Any surviving subset is enough here: the sort order is not used, and a group of
            // several sockets is accepted even when the processors would fit in one.
            isSatisfied = sortedUsableNodes.size() > 0;
        }

        return isSatisfied;
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("processors", processorRequirements)
                .add("memory", memoryRequirements.orNull());

        // An empty model list is left out of the output; absent memory is left out too, because
        // orNull yields null and omitNullValues drops it.
        if (!cpuRequirements.isEmpty()) {
            helper.add("cpu", cpuRequirements);
        }

        return helper.add("cgroups", requireCgroups).toString();
    }
}
