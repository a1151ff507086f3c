/*
 * Carries the scheduler's run counters and its run-collection summaries as one serializable value.
 * The counters are passed in separately and never checked against the collections.
 * getNumberOfAllKnownRuns sums the runs over the collections on each call, while the assigned,
 * unassigned and finished counts are returned exactly as given. MasterSummary reads the collection
 * count, the assigned and unassigned counts and the collections themselves to build its views.
 */
package org.meldevio.verifiercloud.transportable.info.master;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

@Immutable
public class SchedulerSummary implements Serializable {

    private static final long serialVersionUID = 7421150010115339102L;

    private final ImmutableCollection<RunCollectionSummary> runCollectionSummaries;
    private final int numberOfUnassignedRuns;
    private final int numberOfAssignedRuns;
    private final int numberOfFinishedRuns;
    private final TimeInterval timeConsumedByFinishedRuns;
    private final TimeInterval accumulatedRunWaitingTime;

    /**
     * The arguments take assigned before unassigned, the reverse of the field order, so swapped
     * arguments would compile and pass the checks. Each count must be >= 0 or an
     * IllegalArgumentException is thrown that names the value, e.g. "-1 is not a legal number of
     * Runs."; the references must be non-null.
     */
    public SchedulerSummary(ImmutableList<RunCollectionSummary> runCollectionSummaries,
                            int numberOfAssignedRuns, int numberOfUnassignedRuns, int numberOfFinishedRuns,
                            TimeInterval timeConsumedByFinishedRuns, TimeInterval accumulatedRunWaitingTime) {
        this.runCollectionSummaries = checkNotNull(runCollectionSummaries);

        checkArgument(numberOfAssignedRuns >= 0, "%s is not a legal number of Runs.", numberOfAssignedRuns);
        this.numberOfAssignedRuns = numberOfAssignedRuns;
        checkArgument(numberOfUnassignedRuns >= 0, "%s is not a legal number of Runs.", numberOfUnassignedRuns);
        this.numberOfUnassignedRuns = numberOfUnassignedRuns;
        checkArgument(numberOfFinishedRuns >= 0, "%s is not a legal number of Runs.", numberOfFinishedRuns);
        this.numberOfFinishedRuns = numberOfFinishedRuns;

        this.timeConsumedByFinishedRuns = checkNotNull(timeConsumedByFinishedRuns);
        this.accumulatedRunWaitingTime = checkNotNull(accumulatedRunWaitingTime);
    }

    /**
     * Adds up getNumberOfRuns over all collections, so collections with 3 and 5 runs give 8
     * whatever the stored counters say; with no collections the result is 0.
     */
    public int getNumberOfAllKnownRuns() {
        int runs = 0;
        for (RunCollectionSummary runCollection : runCollectionSummaries) {
            runs += runCollection.getNumberOfRuns();
        }
        return runs;
    }

    public int getNumberOfRunCollections() {
        return runCollectionSummaries.size();
    }

    public int getNumberOfUnassignedRuns() {
        return this.numberOfUnassignedRuns;
    }

    public int getNumberOfAssignedRuns() {
        return this.numberOfAssignedRuns;
    }

    public ImmutableCollection<RunCollectionSummary> getRunCollections() {
        return this.runCollectionSummaries;
    }

    public int getNumberOfFinishedRuns() {
        return this.numberOfFinishedRuns;
    }

    public TimeInterval getTimeConsumedByFinishedRuns() {
        return this.timeConsumedByFinishedRuns;
    }

    public TimeInterval getAccumulatedRunWaitingTime() {
        return this.accumulatedRunWaitingTime;
    }
}
