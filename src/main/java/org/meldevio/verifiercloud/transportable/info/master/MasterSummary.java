/*
 * Holds a serializable snapshot of a master: uptime, processor count, load, worker summaries,
 * known hosts, scheduler summary and file storage. From that snapshot it derives counts, sums and
 * text views. The constructor copies both lists, so later changes to the caller's lists do not
 * show here. The counting and summing methods walk workerSummaries on each call rather than
 * caching. The private predicates sort workers by ExternalWorkerState and by whether they hold
 * partitions. getDetailedDescription, getTabularWorkerView and getTabularRunCollectionsView turn
 * these results into text through TableFormatter or a StringBuilder.
 */
package org.meldevio.verifiercloud.transportable.info.master;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.FluentIterable.from;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.util.TableFormatter;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

@Immutable
public class MasterSummary implements Serializable {

    private static final long serialVersionUID = 8222351048457114586L;

    private final TimeInterval uptime;
    private final int masterProcessorCount;
    private final LoadData load;
    /**
     * Every aggregate below iterates this list, and HostIsAvailablePredicate reads it through the
     * enclosing instance.
     */
    private final ImmutableList<WorkerSummary> workerSummaries;
    /**
     * Host names the master knows of; getUnconnectedWorkers reports those that match no worker's
     * hostname or startup hostname.
     */
    private final ImmutableList<String> availableHosts;
    private final SchedulerSummary schedulerSummary;
    private final FileStorageInformation masterFileStorageInformation;

    /**
     * Each reference argument must be non-null or a NullPointerException is thrown, and
     * ImmutableList.copyOf also rejects null elements in either list; processorCount is stored
     * without any check.
     */
    public MasterSummary(TimeInterval uptime, int processorCount,
                         LoadData load,
                         List<WorkerSummary> workerSummary, List<String> availableHosts,
                         SchedulerSummary runCollectionSummary, FileStorageInformation masterFileStorageInformation) {
        this.uptime = checkNotNull(uptime);
        this.masterProcessorCount = processorCount;
        this.load = checkNotNull(load);
        this.workerSummaries = ImmutableList.copyOf(checkNotNull(workerSummary));
        this.availableHosts = ImmutableList.copyOf(checkNotNull(availableHosts));
        this.schedulerSummary = checkNotNull(runCollectionSummary);
        this.masterFileStorageInformation = checkNotNull(masterFileStorageInformation);
    }

    public TimeInterval getUptime() {
        return uptime;
    }

    public int getMasterProcessorCount() {
        return masterProcessorCount;
    }

    public LoadData getLoad() {
        return load;
    }

    public ImmutableList<WorkerSummary> getWorkerSummaries() {
        return workerSummaries;
    }

    public SchedulerSummary getSchedulerSummary() {
        return schedulerSummary;
    }

    public FileStorageInformation getFileStorageInformation() {
        return masterFileStorageInformation;
    }

    /**
     * Keeps the known hosts that no worker claims, sorted naturally, with duplicates kept; e.g.
     * hosts [c, a, b] with one worker named a that started as b yield [c], and an empty host list
     * yields an empty list.
     */
    public List<String> getUnconnectedWorkers() {
        return from(availableHosts)
                .filter(new HostIsAvailablePredicate())
                .toSortedList(Ordering.natural());
    }

    /**
     * Builds a two-column key/value table headed by a "Master" line; callers get plain text, not
     * structured data.
     */
    public String getDetailedDescription() {
        final TableFormatter formatter = new TableFormatter(2, 2);

        formatter.addRow("Uptime:", uptime);
        // The total counts every worker, while idle needs AVAILABLE with no partitions and
        // occupied needs USER_OCCUPIED. Workers that are starting, stopping, in error,
        // deactivated, or available with partitions therefore appear only in the total; e.g. 5
        // workers, 2 of them idle and 1 occupied, print as "5 (2, 1)".
        formatter.addRow("Number of workers (idle, occupied by user):",
                String.format("%d (%d, %d)", workerSummaries.size(), getNumberOfIdleWorkers(), getNumberOfUserOccupiedWorkers()));
        // getUnconnectedWorkers rebuilds its filtered, sorted list on every call, so it runs once
        // for this check and again for the joined row, which is added only when the list is
        // non-empty.
        if (!getUnconnectedWorkers().isEmpty()) {
            formatter.addRow("Unconnected workers:", Joiner.on(", ").join(getUnconnectedWorkers()));
        }
        formatter.addRow("Number of RunCollections:", schedulerSummary.getNumberOfRunCollections());
        // Unfinished runs are assigned plus unassigned runs; the scheduler's finished count is not
        // part of this table.
        formatter.addRow("Unfinished runs:", schedulerSummary.getNumberOfAssignedRuns()
                                           + schedulerSummary.getNumberOfUnassignedRuns());
        formatter.addRow("Stored files:", masterFileStorageInformation.getNumberOfStoredFiles());
        formatter.addRow("Stored file size:", masterFileStorageInformation.getStorageSize());

        final String table = formatter.buildTable();
        return "Master\n" + table;
    }

    /**
     * Prints one line per worker, sorted by hostname ignoring case, and below each worker one
     * tree-style line per partition of its executor state.
     */
    public String getTabularWorkerView() {
        final List<WorkerSummary> sortedWorkers = from(workerSummaries).toSortedList(new WorkerNameComparator());
        StringBuilder table = new StringBuilder();

        for (WorkerSummary worker : sortedWorkers) {
            table.append(worker.toString()).append('\n');

            final Collection<WorkerPartitionInformation> partitions = worker.getExecutorState().getPartitions();

            // An explicit iterator is used so that hasNext, checked after next, tells whether the
            // current partition is the last one.
            for (Iterator<WorkerPartitionInformation> partitionIt = partitions.iterator(); partitionIt.hasNext();) {
                final WorkerPartitionInformation partition = partitionIt.next();
                StringBuilder partitionString = new StringBuilder(" ");
                // With three partitions the markers come out as ├>, ├>, └>, so the last line
                // closes the branch.
                partitionString.append(partitionIt.hasNext() ? "├>" : "└>");
                partitionString.append("           ");
                // The state name is left-justified to 20 characters so that the bracketed
                // processor and memory part lines up across rows.
                partitionString.append(String.format("%-20s", partition.getState().toString()));
                final int partitionProcessors = partition.getNumberOfProcessors();
                partitionString.append('[');
                // The singular form is used for any count up to 1, so 0 prints as "0 processor"
                // and 2 as "2 processors".
                partitionString.append(partitionProcessors)
                    .append(partitionProcessors > 1 ? " processors" : " processor");
                partitionString.append(", ").append(partition.getReservedMemory());
                partitionString.append(']');
                partitionString.append('\n');
                table.append(partitionString);
            }
        }

        return table.toString();
    }

    /**
     * The first row is the header, followed by one row per run collection in the order
     * getRunCollections returns them.
     */
    public String getTabularRunCollectionsView() {
        final ImmutableCollection<RunCollectionSummary> runCollections = schedulerSummary.getRunCollections();

        Object[] tableHeader = { "Id", "Owner", "Priority", "Runs", "Finished" };

        TableFormatter table = new TableFormatter(tableHeader.length, 0);
        table.addRow(tableHeader);

        for (RunCollectionSummary runCollection : runCollections) {
            table.addRow(runCollection.getId(), runCollection.getOwner(), runCollection.getPriority(), runCollection.getNumberOfRuns(), runCollection.getNumberOfFinishedRuns());
        }

        return table.buildTable();
    }

    @Override
    public String toString() {
        // Gives only the worker count, e.g. "Master(workers=3)"; getDetailedDescription holds the
        // full view.
        return String.format("Master(workers=%d)", workerSummaries.size());
    }

    /**
     * Counts AVAILABLE workers that hold at least one partition, which is the complement of the
     * idle count within AVAILABLE workers.
     */
    public int getNumberOfWorkingWorkers() {
        return FluentIterable
            .from(workerSummaries)
            .filter(new WorkerIsWorkingPredicate())
            .size();
    }

    public int getNumberOfIdleWorkers() {
        return FluentIterable
            .from(workerSummaries)
            .filter(new WorkerIsIdlePredicate())
            .size();
    }

    public int getNumberOfUserOccupiedWorkers() {
        return FluentIterable
            .from(workerSummaries)
            .filter(new WorkerIsOccupiedPredicate())
            .size();
    }

    /**
     * Sums each worker's processor count as int; masterProcessorCount is not included.
     */
    public int getNumberOfProcessors() {
        int overallProcessors = 0;
        for (WorkerSummary worker : workerSummaries) {
            overallProcessors += worker.getNumberOfProcessors();
        }
        return overallProcessors;
    }

    public int getNumberOfAssignedProcessors() {
        int assignedProcessors = 0;
        for (WorkerSummary worker : workerSummaries) {
            assignedProcessors += worker.getNumberOfReservedProcessors();
        }
        return assignedProcessors;
    }

    /**
     * Free processors are all processors minus unusable ones minus reserved ones; e.g. 16 total, 2
     * unusable and 10 reserved give 4.
     */
    public int getNumberOfFreeProcessors() {
        final int allProcessors = getNumberOfProcessors();
        final int assignedProcessors = getNumberOfAssignedProcessors();

        // Unusable processors of the workers do not count as free.
        int unusable = 0;
        for (WorkerSummary worker : workerSummaries) {
            unusable += worker.getNumberOfUnusableProcessors();
        }

        final int freeProcessors = allProcessors - unusable - assignedProcessors;
        // A negative result, meaning workers report more reserved plus unusable processors than
        // they have, throws IllegalStateException with the value in the message.
        checkState(freeProcessors >= 0, "Free Processors is %s.", freeProcessors);

        return freeProcessors;
    }

    /**
     * Sums the workers' total memory in bytes as a long and then wraps the sum as one MemoryUnit;
     * with no workers the sum is zero bytes.
     */
    public MemoryUnit getRAM() {
        long memoryInByte = 0;
        for (WorkerSummary worker : workerSummaries) {
            memoryInByte += worker.getTotalMemory().toByte();
        }
        return MemoryUnit.bytes(memoryInByte);
    }

    public MemoryUnit getAssignedRAM() {
        long assignedMemoryInByte = 0;
        for (WorkerSummary worker : workerSummaries) {
            assignedMemoryInByte += worker.getReservedMemory().toByte();
        }
        return MemoryUnit.bytes(assignedMemoryInByte);
    }

    /**
     * Sums each worker's own free-memory figure instead of subtracting getAssignedRAM from getRAM.
     */
    public MemoryUnit getFreeRAM() {
        long freeRAMInByte = 0;
        for (WorkerSummary worker : workerSummaries) {
            freeRAMInByte += worker.getFreeMemory().toByte();
        }
        return MemoryUnit.bytes(freeRAMInByte);
    }

    /**
     * Applies the caller's filter first, then maps each remaining worker to its CPU name; the set
     * drops duplicates, so two workers with the same CPU yield one entry.
     */
    public Set<String> getAllProcessorModels(Predicate<WorkerSummary> filter) {
        return from(workerSummaries).filter(filter).transform(new WorkerToCpuNameFunction()).toSet();
    }

    private static class WorkerToCpuNameFunction implements Function<WorkerSummary, String> {
        @Override
        public String apply(WorkerSummary workerSummary) {
            return workerSummary.getCPUName();
        }
    }

    /**
     * Each of the three worker predicates throws NullPointerException on a null worker rather than
     * returning false.
     */
    private static final class WorkerIsOccupiedPredicate implements Predicate<WorkerSummary> {
        @Override
        public boolean apply(@Nonnull WorkerSummary worker) {
            checkNotNull(worker);
            return worker.getWorkerState() == ExternalWorkerState.USER_OCCUPIED;
        }
    }

    private static final class WorkerIsIdlePredicate implements Predicate<WorkerSummary> {
        @Override
        public boolean apply(@Nonnull WorkerSummary worker) {
            checkNotNull(worker);
            return (worker.getWorkerState() == ExternalWorkerState.AVAILABLE)
                    && worker.getExecutorState().getPartitions().isEmpty();
        }
    }

    private static final class WorkerIsWorkingPredicate implements Predicate<WorkerSummary> {
        @Override
        public boolean apply(@Nonnull WorkerSummary worker) {
            checkNotNull(worker);
            return (worker.getWorkerState() == ExternalWorkerState.AVAILABLE)
                    && !worker.getExecutorState().getPartitions().isEmpty();
        }
    }

    /**
     * A non-static inner class, because it reads the enclosing instance's workerSummaries; the set
     * of connected names is built once in the constructor, so one instance should serve a single
     * filter pass.
     */
    private final class HostIsAvailablePredicate implements Predicate<String> {

        private final Set<String> connectedHosts = Sets.newHashSet();

        private HostIsAvailablePredicate() {
            for (WorkerSummary worker : workerSummaries) {
                connectedHosts.add(worker.getWorkerHostname());
                // A worker's startup hostname counts as connected too, so a known host is matched
                // whether it appears under the worker's current name or the name it started under.
                if (worker.getStartupHostname().isPresent()) {
                    connectedHosts.add(worker.getStartupHostname().get());
                }
            }
        }

        @Override
        public boolean apply(String worker) {
            // Returns true for names no worker claims, so the filter keeps the unconnected hosts.
            return !connectedHosts.contains(worker);
        }
    }

    private static final class WorkerNameComparator implements Comparator<WorkerSummary>, Serializable {

        private static final long serialVersionUID = 8770008204153364884L;

        @Override
        public int compare(WorkerSummary o1, WorkerSummary o2) {
            // Compares ignoring case, so "Node1" and "node1" are treated as equal and their
            // relative order is not set by this comparator.
            return o1.getWorkerHostname().compareToIgnoreCase(o2.getWorkerHostname());
        }
    }
}
