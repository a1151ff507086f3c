/*
 * Tracks what one worker machine can still run and hands runs to it. Scheduling code asks whether
 * the worker currently satisfies a run collection's requirements, then calls execute, which picks
 * processors and a per-NUMA-node memory limit. execute records both as reservations, sends an
 * assign command to the worker and returns a future for the result. Reservations are kept in a
 * processor multimap and a memory map keyed by run, and free capacity is host resources minus
 * these reservations, with memory further capped by what the worker reports as free. setRunResult,
 * setRunAborted and setAllRunsAborted release reservations and complete futures, all while holding
 * the worker object's monitor, and the cached unreserved-processor set is cleared whenever
 * processor reservations change.
 */
package org.meldevio.verifiercloud.master.workerside;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Predicates.in;
import static com.google.common.base.Predicates.not;
import static com.google.common.collect.Sets.difference;
import static org.meldevio.common.MoreStrings.longStringOf;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Verify;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapConstraint;
import com.google.common.collect.MapConstraints;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.annotation.Nullable;

import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.master.scheduler.ScheduledRunCollection;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.EnoughAvailablMemoryOnNodes;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.EnoughAvailablProcessorsOnNodes;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.ProcessorsToSocketToNumOfProcessor;
import org.meldevio.verifiercloud.master.workerside.functional_idioms.SetSizeComparator;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.AssignRunCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.CancelRunCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.FinishRunCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.MasterToWorkerCommand;
import org.meldevio.verifiercloud.transportable.info.master.ExternalWorkerState;
import org.meldevio.verifiercloud.transportable.info.processors.CoreComparator;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.processors.ProcessorToSocketIdFunction;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.ScheduledRequirements;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class DefaultProcessingUnit implements ProcessingUnit {

    private final Logger logger;
    private final WorkerAbstraction worker;
    /**
     * Futures of runs currently assigned to the worker; a run is present from execute until its
     * result or abort arrives, and setRunResult requires it to be present.
     */
    private final Map<Run, RunFuture> assignedRuns = Maps.newConcurrentMap();
    /**
     * Processors reserved by each assigned run; the constraint added in the constructor rejects
     * null and any processor not currently available on the worker, checked at insertion time.
     */
    private final Multimap<Run, Processor> processorMappings;
    /**
     * Memory reserved by each assigned run, split by NUMA node id; summing its values gives the
     * reserved totals used by the free-memory calculations.
     */
    private final Map<Run, Map<Integer, MemoryUnit>> memoryMapping; // TODO guarded by processingUnitSynchronization
    /**
     * Monitor for every reservation change; it is the worker abstraction object itself, so it is
     * the same lock as any code synchronizing on that worker.
     */
    private final Object processingUnitSynchronization;
    /**
     * Cache for getUnreservedCores; absent means stale, and each change to processorMappings
     * resets it so the next read recomputes from the current reservations.
     */
    private volatile Optional<ImmutableSet<Processor>> currentlyUnreservedProcessors = Optional
            .<ImmutableSet<Processor>>absent();

    DefaultProcessingUnit(final WorkerAbstraction workerAbstraction, final Logger logger) {
        this.worker = checkNotNull(workerAbstraction);
        this.logger = checkNotNull(logger);

        this.memoryMapping = Maps.newHashMap();

        Multimap<Run, Processor> processorMappings = ArrayListMultimap.create();
        this.processorMappings = MapConstraints.constrainedMultimap(processorMappings,
                new MapConstraint<Run, Processor>() {

                    @Override
                    public void checkKeyValue(final Run key, final Processor value) {
                        checkNotNull(value);
                        // The available set is read from the worker on every put, so a processor
                        // reported unusable after selection makes the putAll in execute throw
                        // here.
                        if (!getAvailableProcessors().contains(value)) {
                            throw new RuntimeException("Processor " + value + " is not a valid processor for "
                                    + worker);
                        }
                    }
                });
        this.processingUnitSynchronization = workerAbstraction;
    }

    /**
     * Returns the host's processors minus those the worker reports as unusable at runtime; with
     * nothing unusable, the host set is returned directly without filtering.
     */
    private ImmutableSet<Processor> getAvailableProcessors() {
        ImmutableSet<Processor> allProcessors = worker
                .getHostInformation()
                .getProcessors();
        ImmutableSet<Processor> unusableProcessors = worker
                .getRuntimeInformation()
                .getUnusableProcessors();
        if (unusableProcessors.isEmpty()) {
            return allProcessors;
        }
        return FluentIterable
                .from(allProcessors)
                .filter(not(in(unusableProcessors)))
                .toSet();
    }

    @Override
    public boolean currentlySatisfiesRequirements(final ScheduledRequirements requirements) {
        // Cheap rejections come first: an unusable worker, no unreserved memory or no unreserved
        // core. Only then are the requirements evaluated against unreserved memory, per-node
        // memory, unreserved cores and the per-socket core limit.
        synchronized (processingUnitSynchronization) {
            if (!isUsable()) {
                return false;
            }

            final MemoryUnit unreservedMemory = getUnreservedMemory();
            final ImmutableSet<Processor> unreservedCores = getUnreservedCores();

            if (unreservedMemory.isZero() || getUnreservedCoreCount() == 0) {
                return false;
            }
            HostInformation hostInformation = worker.getHostInformation();
            return requirements.isSatisfiedBy(unreservedMemory, getUnreservedNumaMemory(), unreservedCores,
                    worker.getMaxUsableCoreCountPerSocket(), hostInformation);
        }
    }

    @Override
    public MemoryUnit getUnreservedMemory() {
        // Unreserved memory is the total minus system memory, run reservations and memory the
        // worker cannot use, then capped by free memory. Example: total 16 GiB, usable 14 (so 2
        // unusable), runs reserve 4 and system memory is S; the result is min(10 GiB minus S,
        // free).
        MemoryUnit workerMemory = worker.getHostInformation().getTotalMemory();
        MemoryUnit currentlyFreeMemory = worker.getRuntimeInformation().getFreeMemory();

        // remove unusable memory
        MemoryUnit usable = worker.getRuntimeInformation().getUsableMemory();
        MemoryUnit unusable = workerMemory.minus(usable);

        // determine reserved memory of run processes
        MemoryUnit reserved = getReservedMemory();

        // calculate amount of memory not available for new runs
        MemoryUnit allButUnreserved = MemoryUnit.sum(Constants.SYSTEM_MEMORY, reserved, unusable);

        MemoryUnit unreserved;
        try {
            // An ArithmeticException from minus is reported as allButUnreserved exceeding the
            // total, and all inputs go into the message so the inconsistent worker data can be
            // diagnosed.
            unreserved = workerMemory.minus(allButUnreserved);
        } catch (ArithmeticException e) {
            throw new IllegalStateException(
                    String.format("Invalid memory information on worker %s with %s partitions with memory allocations [%s]"
                                    + " (allButUnreserved > total): total=%s, free=%s, "
                                    + "usable=%s, reserved=%s, allButUnreserved=%s",
                            worker.getHostInformation().getHostname(),
                            assignedRuns.size(), Joiner.on(", ").join(memoryMapping.values()),
                            workerMemory, currentlyFreeMemory,
                            usable, reserved, allButUnreserved),
                    e);
        }

        // The cap means the result never exceeds what the worker last reported as free, even when
        // reservations alone would allow more.
        return MemoryUnit.min(unreserved, currentlyFreeMemory);
    }

    /**
     * Does the same calculation per NUMA node, without system or unusable memory. For each node in
     * the host's total map, all runs' reservations on that node are summed and subtracted, then
     * capped by the node's free memory. Example: node 0 has 8 GiB, runs reserve 3 and 2 GiB there
     * and 4 GiB are free, so node 0 maps to 3 GiB.
     */
    public Map<Integer, MemoryUnit> getUnreservedNumaMemory() {
        ImmutableMap.Builder<Integer, MemoryUnit> result = ImmutableMap.builder();

        Map<Integer, MemoryUnit> workerMemory = worker.getHostInformation().getTotalNumaMemory();
        Map<Integer, MemoryUnit> currentlyFreeMemory = worker.getRuntimeInformation().getFreeNumaMemory();
        for (int nodeID : workerMemory.keySet()) {
            // determine actually reserved memory
            long reservedMemoryBytes = 0L;
            for (Map<Integer, MemoryUnit> reservedMemoryPerNode : memoryMapping.values()) {
                if (reservedMemoryPerNode.containsKey(nodeID)) {
                    reservedMemoryBytes += reservedMemoryPerNode.get(nodeID).toByte();
                }
            }
            MemoryUnit reservedMemory = MemoryUnit.bytes(reservedMemoryBytes);

            // determine memory not reserved by runs
            MemoryUnit notReserved = workerMemory.get(nodeID).minus(reservedMemory);

            // determine unreserved memory
            MemoryUnit unreserved = MemoryUnit.min(currentlyFreeMemory.get(nodeID), notReserved);
            result.put(nodeID, unreserved);
        }

        return result.build();
    }

    @Override
    public MemoryUnit getReservedMemory() {
        // Summed in bytes over all runs and all of their node entries.
        long reservedMemoryBytes = 0;
        for (Map<Integer, MemoryUnit> runMemoryLimit : memoryMapping.values()) {
            reservedMemoryBytes += MemoryUnit.sum(runMemoryLimit.values()).toByte();
        }
        return MemoryUnit.bytes(reservedMemoryBytes);
    }


    @Override
    public int getNumberOfReservedProcessors() {
        // Counts run-to-processor entries across all runs, not distinct processors.
        return processorMappings.values().size();
    }

    private int getUnreservedCoreCount() {
        return getUnreservedCores().size();
    }

    /**
     * Returns all processors usable for new runs for this processing unit, depending on the assignedProcessors.
     * <br>
     * All processors on the same physical core as an assigned processor are reserved as well.
     *
     * @return processors available for the next run
     */
    static ImmutableSet<Processor> calculateUnreservedCores(final ImmutableSet<Processor> allProcessors,
            final Set<Processor> assignedProcessors) {
        // Both shortcuts skip building the core map: nothing assigned leaves every processor free,
        // and everything assigned leaves none.
        if (assignedProcessors.isEmpty()) {
            return allProcessors;
        }
        if (assignedProcessors.equals(allProcessors)) {
            return ImmutableSet.of();
        }

        // Example: p0 and p1 on core 0 of socket 0, p2 on core 1; with p0 assigned, p0 and p1 are
        // blocked and only p2 is returned.
        Multimap<Integer, Processor> distinctCoreMap = ArrayListMultimap.create();
        for (Processor processor : allProcessors) {
            int key = hashForPhysicalDistinctCore(processor);
            distinctCoreMap.put(key, processor);
        }

        Set<Processor> blockedProcessors = Sets.newHashSet();
        for (Processor processor : assignedProcessors) {
            int key = hashForPhysicalDistinctCore(processor);

            blockedProcessors.addAll(distinctCoreMap.get(key));
        }

        return ImmutableSet.copyOf(difference(allProcessors, blockedProcessors));
    }

    /**
     * The key combines core id and socket id, so equal core ids on different sockets stay
     * distinct; core 3 on socket 1 gives 3 * 65536 + 1 = 196609.
     */
    private static int hashForPhysicalDistinctCore(final Processor processor) {
        return (processor.getCoreId() << 16) + processor.getSocketId();
    }

    private ImmutableSet<Processor> getUnreservedCores() {
        synchronized (processingUnitSynchronization) {
            // The set is recomputed only after invalidation; the lock keeps resets in execute or
            // completion methods from interleaving with the recomputation.
            if (!currentlyUnreservedProcessors.isPresent()) {
                currentlyUnreservedProcessors = Optional.of(calculateUnreservedCores(getAvailableProcessors(),
                        ImmutableSet.copyOf(processorMappings.values())));
            }
            return currentlyUnreservedProcessors.get();
        }
    }

    @Override
    public boolean canSatisfyRequirements(final Requirements requirements) {
        // Delegates to the worker and consults none of the reservations kept here.
        return worker.canSatisfyRequirements(requirements);
    }

    @Override
    public boolean hasFreeCapacity() {
        synchronized (processingUnitSynchronization) {
            // Free capacity needs a usable worker, at least one unreserved core and some
            // unreserved memory; no requirements are checked.
            return isUsable() && getUnreservedCoreCount() > 0 && !getUnreservedMemory().isZero();
        }
    }

    @Override
    public boolean isUsable() {
        synchronized (processingUnitSynchronization) {
            ExternalWorkerState workerState = worker.getState();
            // A worker without cgroups is never usable, whatever its state; otherwise only the
            // AVAILABLE state counts.
            if (!worker.getHostInformation().isCgroupsAvailable()) {
                return false;
            }
            return workerState == ExternalWorkerState.AVAILABLE;
        }
    }

    @Override
    public CheckedFuture<RunResult, RunExecutionAbortedException> execute(final Run run,
            final ScheduledRunCollection runCollection) {
        final ScheduledRequirements requirements = runCollection.getRequirements();
        synchronized (processingUnitSynchronization) {
            // The requirements are re-checked under the lock, so capacity consumed by a concurrent
            // assignment since any earlier check is seen; failure throws IllegalArgumentException.
            checkArgument(currentlySatisfiesRequirements(requirements),
                    "Assigning run %s of run collection %s to %s,"
                    + " which currently does not fulfill the requirements %s.",
                    run, runCollection, longStringOf(this), requirements);

            // Processors are chosen before anything for this run is recorded, so the selection
            // works on the current unreserved set.
            ImmutableSet<Processor> selectedProcessors = selectProcessors(run, requirements);
            processorMappings.putAll(run, selectedProcessors);
            // Resetting here makes later core queries count these processors as reserved.
            currentlyUnreservedProcessors = absent(); // TODO update value... maybe not reset for each run

            // The limit is computed before this run enters memoryMapping, so the per-node free
            // memory being split does not yet count the run itself.
            Map<Integer, MemoryUnit> memoryLimit = selectMemoryLimitForRun(run, selectedProcessors);
            assert !MemoryUnit.sum(memoryLimit.values()).isZero();
            memoryMapping.put(run, memoryLimit);

            RunFuture futureResult = new RunFuture(run);
            assignedRuns.put(run, futureResult);

            MasterToWorkerCommand assignCmd = new AssignRunCommand(run, runCollection.getRunCollection().getId(),
                    selectedProcessors, memoryLimit);
            // The command is sent while holding the lock, so setRunResult or setRunAborted for
            // this run wait until all the bookkeeping above is in place.
            worker.sendCommand(assignCmd);

            // The checked future passes a RunExecutionAbortedException through unchanged,
            // unwrapping it if needed; any other failure becomes a new one carrying the original
            // message.
            return Futures.makeChecked(futureResult, new Function<Exception, RunExecutionAbortedException>() {
                @Override
                public RunExecutionAbortedException apply(final Exception input) {
                    // Failures of the future arrive wrapped in an ExecutionException.
                    Throwable cause = input instanceof ExecutionException ? input.getCause() : input;
                    if (cause instanceof RunExecutionAbortedException) {
                        return (RunExecutionAbortedException) cause;
                    } else {
                        return new RunExecutionAbortedException(input.getMessage(), false);
                    }
                }
            });
        }
    }

    /**
     * Splits the run's memory limit, or all unreserved memory if the run has none, over the nodes
     * of the selected processors. Each node greedily gets its unreserved memory, in the order
     * getUnreservedNumaMemory returns them, until the limit is used up. Example: a 6 GiB limit,
     * nodes 0 and 1 with 4 and 5 GiB unreserved, gives node 0 4 GiB and node 1 2 GiB.
     */
    private Map<Integer, MemoryUnit> selectMemoryLimitForRun(final Run run, final Set<Processor> selectedProcessors) {
        checkArgument(!selectedProcessors.isEmpty());

        Optional<MemoryUnit> runMemoryLimit = run.getLimitations().getMemoryLimit();
        final MemoryUnit usedMemoryLimit = runMemoryLimit.or(getUnreservedMemory());
        // Socket ids of the selected processors serve as the NUMA node ids looked up below.
        final Set<Integer> usableNodes = FluentIterable
                .from(selectedProcessors)
                .transform(ProcessorToSocketIdFunction.INSTANCE)
                .toSet();

        ImmutableMap.Builder<Integer, MemoryUnit> result = ImmutableMap.builder();
        MemoryUnit remainingLimit = usedMemoryLimit;
        Map<Integer, MemoryUnit> unreservedNumaMemory = getUnreservedNumaMemory();
        for (Entry<Integer, MemoryUnit> unreservedNodeMemory : unreservedNumaMemory.entrySet()) {
            if (usableNodes.contains(unreservedNodeMemory.getKey())) {
                final MemoryUnit unreservedMemory = unreservedNodeMemory.getValue();
                MemoryUnit runNodeMemoryLimit = MemoryUnit.min(unreservedMemory, remainingLimit);
                remainingLimit = remainingLimit.minus(runNodeMemoryLimit);
                result.put(unreservedNodeMemory.getKey(), runNodeMemoryLimit);
            }
        }
        // Only an explicit run limit must be placed in full; without one, part of the total
        // unreserved memory may stay unassigned because the chosen nodes can hold less than all
        // nodes together.
        Verify.verify(!runMemoryLimit.isPresent() || remainingLimit.isZero(), "Unassigned memory limit: "+remainingLimit);

        return result.build();
    }

    private ImmutableSet<Processor> selectProcessors(final Run run, final ScheduledRequirements requirements) {
        Optional<Integer> processorLimit = run.getLimitations().getProcessorLimit();
        // The run's own limits win; otherwise the run collection's requirements apply, and memory
        // falls back to 1 byte when neither gives a value.
        final int actualProcessorLimit = processorLimit.or(requirements.getProcessorRequirements());
        Optional<MemoryUnit> memoryLimit = run.getLimitations().getMemoryLimit();
        final MemoryUnit actualMemoryLimit = memoryLimit.or(requirements.getMemoryRequirements()).or(MemoryUnit.bytes(1));

        final ImmutableSet<Processor> unreservedProcessors = getUnreservedCores();
        final Map<Integer, MemoryUnit> availableNumaMemory = getUnreservedNumaMemory();
        final Map<Integer, Integer> socketToUsabelProcessorCount = ProcessorsToSocketToNumOfProcessor.INSTANCE
                .apply(unreservedProcessors);
        // Every subset of the sockets that appear among the unreserved processors is a candidate;
        // Guava's powerSet accepts at most 30 elements.
        Set<Set<Integer>> powerSetOfSockets = Sets.powerSet(socketToUsabelProcessorCount.keySet());

        // The candidates passing both filters are ordered with SetSizeComparator and the first is
        // taken; get(0) throws IndexOutOfBoundsException when no candidate passes.
        Set<Integer> usableSockets = FluentIterable
                .from(powerSetOfSockets)
                .filter(new EnoughAvailablProcessorsOnNodes(actualProcessorLimit, socketToUsabelProcessorCount))
                .filter(new EnoughAvailablMemoryOnNodes(actualMemoryLimit, availableNumaMemory))
                .toSortedList(SetSizeComparator.INSTANCE)
                .get(0);

        // Sorting with CoreComparator before limit decides which processors are taken; limit keeps
        // at most actualProcessorLimit of them.
        List<Processor> sortedUsableProcesors = FluentIterable
                .from(unreservedProcessors)
                .filter(new ProcessorsOnUsableNodes(usableSockets))
                .toSortedList(CoreComparator.INSTANCE);

        ImmutableSet<Processor> selectedProcessors = FluentIterable
                .from(sortedUsableProcesors)
                .limit(actualProcessorLimit)
                .toSet();

        return selectedProcessors;
    }

    /**
     * Keeps only processors whose socket is in the chosen socket set.
     */
    private static class ProcessorsOnUsableNodes implements Predicate<Processor> {

        private final Set<Integer> usableSockets;

        private ProcessorsOnUsableNodes(final Set<Integer> usableSockets) {
            this.usableSockets = usableSockets;
        }

        @Override
        public boolean apply(final Processor processor) {
            return usableSockets.contains(processor.getSocketId());
        }
    }

    /**
     * Completed by the result and abort methods. Cancelling only asks the worker to cancel and
     * records that request, and the future stays pending until the worker's outcome arrives.
     */
    private class RunFuture extends AbstractFuture<RunResult> {

        private final Run run;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        private RunFuture(final Run run) {
            this.run = checkNotNull(run);
        }

        @Override
        protected boolean set(final RunResult result) {
            // A result belonging to another run is rejected with IllegalStateException before the
            // future completes.
            checkState(result.getRun().equals(run), "RunResult %s is no match for %s.", result, run);
            return super.set(checkNotNull(result));
        }

        @Override
        protected boolean setException(final Throwable throwable) {
            // A null cause is replaced by a generic abort exception, so callers passing no reason
            // still fail the future with a RunExecutionAbortedException.
            return super.setException(throwable != null ? throwable
                    : new RunExecutionAbortedException("Run aborted without reason.", false));
        }

        @Override
        public boolean cancel(final boolean ignored) {
            // Once the future is done, cancel returns false; otherwise each call sends a
            // CancelRunCommand and sets the flag isCancelled reports, separate from the future's
            // completion.
            if (super.isDone()) {
                return false;
            } else {
                worker.sendCommand(new CancelRunCommand(run));
                cancelled.set(true);
                return true;
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }
    }

    @Override
    public void setRunResult(final RunResult runResult) {
        Run run = runResult.getRun();
        // Reservations are released and the future completed under the lock; FinishRunCommand is
        // sent afterwards, outside it. For a run not in assignedRuns, IllegalArgumentException is
        // thrown and nothing is sent.
        synchronized (processingUnitSynchronization) {
            checkArgument(assignedRuns.containsKey(run),
                    "%s got %s for unassigned run %s", this, runResult, run);

            memoryMapping.remove(run);
            processorMappings.removeAll(run);
            assignedRuns.remove(run).set(runResult);
            currentlyUnreservedProcessors = absent();
        }
        worker.sendCommand(new FinishRunCommand(run));
    }

    @Override
    public void setRunAborted(final Run run, @Nullable final RunExecutionAbortedException reason) {
        checkNotNull(run);
        synchronized (processingUnitSynchronization) {
            // An abort for a run not assigned here is logged as a warning and otherwise ignored.
            if (assignedRuns.containsKey(run)) {
                memoryMapping.remove(run);
                processorMappings.removeAll(run);
                // A null reason is replaced inside RunFuture.setException.
                assignedRuns.remove(run).setException(reason);
                currentlyUnreservedProcessors = absent();
            } else {
                logger.logf(Level.WARNING, "%s got abort command for %s, but no run is set. Could be caused by race "
                        + "condition.", this, run);
            }
        }
    }

    @Override
    public void setAllRunsAborted(@Nullable final RunExecutionAbortedException reason) {
        // TODO check only called if cancelled?
        synchronized (processingUnitSynchronization) {
            // Every assigned future fails with the same reason, then all bookkeeping is cleared at
            // once; no command is sent to the worker.
            for (Run run : assignedRuns.keySet()) {
                assignedRuns.get(run).setException(reason);
            }
            assignedRuns.clear();
            memoryMapping.clear();
            processorMappings.clear();
            currentlyUnreservedProcessors = absent();
        }
    }

    @Override
    public ProcessingUnitSnapshot getSnapshot() {
        synchronized (processingUnitSynchronization) {
            // Taken under the lock so the four captured values come from one consistent state.
            return new DefaultProcessingUnitSnapshot();
        }
    }

    @Override
    public int compareTo(final ProcessingUnit o) {
        // Units of any other implementation compare as equal to this one.
        if (!(o instanceof DefaultProcessingUnit)) {
            return 0;
        }
        DefaultProcessingUnit other = (DefaultProcessingUnit) o;
        // Units are ordered by unreserved core count, then unreserved memory. equals and hashCode
        // use the same two values, so units with equal free capacity are equal, and results change
        // as runs are assigned and released.
        return this.getSnapshot().compareTo(other.getSnapshot());
    }

    @Override
    public int hashCode() {
        return getSnapshot().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ProcessingUnit)) {
            return false;
        }
        return this.compareTo((ProcessingUnit) obj) == 0;
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), worker.toString());
    }

    public String toLongString() {
        // omitNullValues drops null entries such as the absent cache from the output.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("worker", worker)
                .add("workerState", worker.getState())
                .add("workerRuntimeInformation", worker.getRuntimeInformation())
                .add("workerSummary", worker.getWorkerSummary())
                .add("processorMappings", processorMappings)
                .add("memoryMappings", memoryMapping)
                .add("currentlyUnreservedProcessors", currentlyUnreservedProcessors.orNull())
                .toString();

    }

    /**
     * Holds capacity figures frozen at creation; ordering, equality and hash use only the
     * unreserved figures, while the reserved ones are only reported.
     */
    private final class DefaultProcessingUnitSnapshot implements ProcessingUnitSnapshot {

        private final int unreservedCoreCount;
        private final MemoryUnit unreservedMemory;
        private final int reservedCoreCount;
        private final MemoryUnit reservedMemory;

        private DefaultProcessingUnitSnapshot() {
            // getUnreservedCoreCount may refill the cache; it re-enters the lock that getSnapshot
            // already holds.
            unreservedCoreCount = getUnreservedCoreCount();
            unreservedMemory = getUnreservedMemory();
            reservedCoreCount = getNumberOfReservedProcessors();
            reservedMemory = DefaultProcessingUnit.this.getReservedMemory();
        }

        @Override
        public int compareTo(final ProcessingUnitSnapshot o) {
            if (!(o instanceof DefaultProcessingUnitSnapshot)) {
                return 0;
            }
            DefaultProcessingUnitSnapshot other = (DefaultProcessingUnitSnapshot) o;
            return ComparisonChain.start()
                    .compare(this.unreservedCoreCount, other.unreservedCoreCount)
                    .compare(this.unreservedMemory, other.unreservedMemory)
                    .result();
        }

        @Override
        public int hashCode() {
            return Objects.hash(unreservedCoreCount, unreservedMemory);
        }

        @Override
        public boolean equals(final Object other) {
            if (!(other instanceof ProcessingUnitSnapshot)) {
                return false;
            }
            return this.compareTo((ProcessingUnitSnapshot) other) == 0;
        }

        @Override
        public ProcessingUnit getProcessingUnit() {
            return DefaultProcessingUnit.this;
        }

        @Override
        public MemoryUnit getReservedMemory() {
            return reservedMemory;
        }

        @Override
        public int getReservedCoreCount() {
            return reservedCoreCount;
        }
    }
}
