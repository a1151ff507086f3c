/*
 * Describes one run collection for transport: id, display name, run counts, owner, time added,
 * consumed wall time, requirements, limitations, priority and whether it is detachable. The
 * constructor checks every argument except detachable before storing it. There are no setters, so
 * those checks hold for the object's whole lifetime. MasterSummary prints the id, owner, priority,
 * run count and finished count of each instance as one table row.
 */
package org.meldevio.verifiercloud.transportable.info.master;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.ScheduledRequirements;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

@Immutable
public class RunCollectionSummary implements Serializable {

    private static final long serialVersionUID = 6770113886251397215L;

    /**
     * Never null or empty, as enforced by the constructor.
     */
    private final String id;

    /**
     * Display name of the RunCollection.
     */
    private final String name;

    private final int numberOfRuns;
    /**
     * The constructor guarantees 0 <= numberOfFinishedRuns <= numberOfRuns; e.g. 10 runs with 11
     * finished is rejected.
     */
    private final int numberOfFinishedRuns;
    private final String owner;
    /**
     * Milliseconds since the epoch; positive and not later than the clock reading at construction.
     */
    private final long timeAddedMillis;
    private final TimeInterval consumedWallTime;
    private final SchedulingPriority priority;
    private final boolean detachable;

    private final ImmutableSet<Limitations> limitations;
    private final ScheduledRequirements requirements;

    /**
     * Null references throw NullPointerException and out-of-range values throw
     * IllegalArgumentException; name must be non-null but may be empty, while id and owner must be
     * non-empty.
     */
    public RunCollectionSummary(String id, String name, int numberOfRuns, int numberOfFinishedRuns, String owner, long timeAddedMillis,
                                TimeInterval consumedWallTime, ScheduledRequirements requirements, ImmutableSet<Limitations> limitations,
                                SchedulingPriority priority, boolean detachable) {
        this.requirements = checkNotNull(requirements);
        this.limitations = checkNotNull(limitations);

        checkArgument(!Strings.isNullOrEmpty(id));
        this.id = id;

        this.name = checkNotNull(name);

        checkArgument(numberOfRuns >= 0);
        this.numberOfRuns = numberOfRuns;
        checkArgument(numberOfFinishedRuns >= 0);
        checkArgument(numberOfFinishedRuns <= numberOfRuns);
        this.numberOfFinishedRuns = numberOfFinishedRuns;

        checkArgument(!Strings.isNullOrEmpty(owner));
        this.owner = owner;

        checkArgument(timeAddedMillis > 0);
        // Checked against the local clock when the object is built, so a time stamped by a host
        // whose clock runs ahead of this one is rejected.
        checkArgument(timeAddedMillis <= System.currentTimeMillis());
        this.timeAddedMillis = timeAddedMillis;

        this.consumedWallTime = checkNotNull(consumedWallTime);
        this.priority = checkNotNull(priority);
        this.detachable = detachable;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfRuns() {
        return this.numberOfRuns;
    }

    public int getNumberOfFinishedRuns() {
        return this.numberOfFinishedRuns;
    }

    public String getOwner() {
        return this.owner;
    }

    public boolean isDetachable() {
        return detachable;
    }

    public long getTimeAddedMillis() {
        return this.timeAddedMillis;
    }

    public SchedulingPriority getPriority() {
        return this.priority;
    }

    public TimeInterval getConsumedWallTime() {
        return this.consumedWallTime;
    }

    public ScheduledRequirements getRequirements() {
        return this.requirements;
    }

    public ImmutableSet<Limitations> getLimitations() {
        return this.limitations;
    }
}
