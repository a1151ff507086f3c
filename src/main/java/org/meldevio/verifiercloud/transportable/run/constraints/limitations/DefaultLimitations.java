/*
 * Holds a run's limits as an immutable value: a time limit that must always be given, plus memory
 * and processor-count limits held as Optional. Only code in this package, such as
 * LimitationsBuilder.build, can call the package-private constructor. Equality works against any
 * Limitations implementation, and hashCode hashes the same three fields.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.limitations;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

@Immutable
public class DefaultLimitations implements Limitations {

    private static final long serialVersionUID = 4473007917170783964L;

    private final TimeInterval timeLimit;
    private final Optional<MemoryUnit> memoryLimit;
    private final Optional<Integer> processorLimit;


    /* package */ DefaultLimitations(TimeInterval timeLimitations,
                                     Optional<MemoryUnit> memoryLimitations,
                                     Optional<Integer> processorLimit) {

        // checkNotNull returns its argument, so a null time, memory or processor value fails here
        // with a NullPointerException; an unset limit has to be passed as Optional.absent().
        this.timeLimit = checkNotNull(timeLimitations);
        this.memoryLimit = checkNotNull(memoryLimitations);
        this.processorLimit = checkNotNull(processorLimit);
    }

    /* (non-Javadoc)
     * @see Limitations#getTimeLimit()
     */
    @Override
    public TimeInterval getTimeLimit() {
        return timeLimit;
    }

    /* (non-Javadoc)
     * @see Limitations#getMemoryLimit()
     */
    @Override
    public Optional<MemoryUnit> getMemoryLimit() {
        return memoryLimit;
    }

    /* (non-Javadoc)
     * @see Limitations#getProcessorLimit()
     */
    @Override
    public Optional<Integer> getProcessorLimit() {
        return processorLimit;
    }

    /**
     * Accepts any Limitations implementation and compares the time, memory and processor limits.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Limitations)) {
            return false;
        }

        Limitations that = (Limitations) other;
        // Both sides are compared through the getters, so another implementation is judged by the
        // values it reports; Optional.equals makes absent equal only to absent.
        return this.getMemoryLimit().equals(that.getMemoryLimit()) &&
               this.getTimeLimit().equals(that.getTimeLimit()) &&
               this.getProcessorLimit().equals(that.getProcessorLimit());
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; changing the fields of one requires changing the
        // other.
        return Objects.hashCode(timeLimit, memoryLimit, processorLimit);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(DefaultLimitations.class.getSimpleName());
        // Absent limits are left out, so the output reads DefaultLimitations[T, M, 4 cpu cores]
        // with both optional limits present and DefaultLimitations[T] with neither, where T and M
        // are the time and memory values' own toString.
        builder.append('[').append(timeLimit);
        if (memoryLimit.isPresent()) {
            builder.append(", ").append(memoryLimit.get());
        }
        if (processorLimit.isPresent()) {
            builder.append(", ").append(processorLimit.get()).append(" cpu cores");
        }
        builder.append(']');
        return builder.toString();
    }
}
