/*
 * Holds the requirements a run is scheduled with, after at most one CPU model has been chosen, and
 * decides whether a host can run them. AbstractRequirements.toScheduledRequirements creates it
 * from a Requirements and a list of workers. isSatisfiedBy runs the same chain as
 * DefaultRequirements: processor count, total memory, CPU model, cgroups, then a NUMA fit, each
 * step reached only while all earlier ones passed. It differs by matching a single optional model
 * and, when the processors fit in one socket, by demanding a fit on one node.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.requirements;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.meldevio.verifiercloud.master.workerside.functional_idioms.EnoughAvailablMemoryOnNodes;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.EnoughAvailablProcessorsOnNodes;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.ProcessorsToMaxCountPerSocket;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.ProcessorsToSocketToNumOfProcessor;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.SetSizeComparator;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * TODO splitt off execution time, and automatic cpu core requests
 */
public class DefaultScheduledRequirements implements ScheduledRequirements {

    private static final long serialVersionUID = 1L;

    private final Optional<MemoryUnit> memoryRequirements;
    private final int processorRequirements;
    /**
     * The single CPU model substring a host must contain, or absent when no model is required or
     * none could be chosen.
     */
    private final Optional<String> cpuRequirements;
    private final boolean requireCgroups;

    public DefaultScheduledRequirements(Optional<MemoryUnit> memoryRequirements,
                                int processorRequirements,
                                Optional<String> cpuRequirements,
                                boolean requireCgroups) {

        // Processor counts below one throw IllegalArgumentException, and a null Optional for
        // memory or CPU model throws NullPointerException; absence is expressed with
        // Optional.absent().
        checkArgument(processorRequirements > 0, "%s is not a valid number of processors.", processorRequirements);

        this.memoryRequirements = checkNotNull(memoryRequirements);
        this.processorRequirements = processorRequirements;
        this.cpuRequirements = checkNotNull(cpuRequirements);
        this.requireCgroups = requireCgroups;
    }

    @Override
    public int getProcessorRequirements() {
        return processorRequirements;
    }

    @Override
    public Optional<String> getCPURequirements() {
        return cpuRequirements;
    }

    @Override
    public Optional<MemoryUnit> getMemoryRequirements() {
        return memoryRequirements;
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
        // Example: with 4 required and up to 8 usable cores per socket, the value
        // ProcessorsToMaxCountPerSocket gives for the usable processors must be at least 4; with
        // 12 required the requirement exceeds one socket, so the total usable count must reach 12.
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

        if (isSatisfied && cpuRequirements.isPresent()) {
            // String.contains makes this a substring test, so a chosen model "E5" is met by the
            // CPU name "Intel Xeon E5-2650"; an absent model skips the test.
            isSatisfied = actualCpuName.contains(cpuRequirements.get());
        }

        if (isSatisfied && requireCgroups) {
            /* check if the cgroups are required, then the worker must have cgroups available */
            isSatisfied = offersCgroups;
        }

        // Skipped when no memory is required or the per-node memory map is empty, leaving the
        // total-memory result as the answer.
        if (isSatisfied && memoryRequirements.isPresent() && !availableNumaMemory.isEmpty()) {
            /* then: are there enough processors matching to the memory fit? */
            Map<Integer, Integer> socketToUsabelProcessorCount =
                ProcessorsToSocketToNumOfProcessor.INSTANCE.apply(usableProcessors);
            // Every subset of the sockets that hold usable processors is a candidate node group; n
            // sockets give 2^n subsets, and Guava rejects sets of more than 30 elements.
            Set<Set<Integer>> powerSetOfSockets = Sets.powerSet(socketToUsabelProcessorCount.keySet());

            List<Set<Integer>> sortedUsableNodes = FluentIterable.from(powerSetOfSockets)
                // filter away those nodes, that do not have enough free cores to fullfill the hardware requirements
                .filter(new EnoughAvailablProcessorsOnNodes(processorRequirements, socketToUsabelProcessorCount))
                // filter away those nodes, that do not have enough memory to fulfill the hardware requirements
                .filter(new EnoughAvailablMemoryOnNodes(memoryRequirements.get(), availableNumaMemory))
                // guava sort is stable
                .toSortedList(SetSizeComparator.INSTANCE);

            // Only the first set in SetSizeComparator order is checked for size one, so the result
            // depends on that comparator putting a one-socket set first whenever one survived both
            // filters.
            if (maxUsableCoreCountPerSocket >= processorRequirements) {
                /* the required cores fit into one socket, so a single NUMA node has to satisfy the requirements */

                isSatisfied = !sortedUsableNodes.isEmpty() && sortedUsableNodes.get(0).size() == 1;
            } else {
                // When the cores exceed one socket, any surviving group of sockets, of any size,
                // is enough.
                isSatisfied = !sortedUsableNodes.isEmpty();
            }
        }

        return isSatisfied;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ScheduledRequirements)) {
            return false;
        }

        ScheduledRequirements that = (ScheduledRequirements) other;

        // Optional.equals compares the chosen models, so absent matches only absent; other
        // ScheduledRequirements implementations are compared through their getters.
        return this.getMemoryRequirements().equals(that.getMemoryRequirements())
                && this.getProcessorRequirements() == that.getProcessorRequirements()
                && this.getCPURequirements().equals(that.getCPURequirements())
                && this.requireCgroups() == that.requireCgroups();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMemoryRequirements(),
                            getProcessorRequirements(),
                            getCPURequirements(),
                            requireCgroups());
    }

    @Override
    public String toString() {
        // Absent CPU model and memory turn into null through orNull, and omitNullValues then drops
        // them from the output.
        return MoreObjects
            .toStringHelper(this)
            .omitNullValues()
            .add("processors", processorRequirements)
            .add("cpu", cpuRequirements.orNull())
            .add("memory", memoryRequirements.orNull())
            .add("cgroups", requireCgroups)
            .toString();
    }
}
