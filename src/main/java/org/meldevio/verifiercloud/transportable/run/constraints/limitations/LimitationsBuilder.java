/*
 * Assembles Limitations step by step: a factory method either seeds the time limit or copies every
 * limit from an existing Limitations, each setter overwrites one value and returns the builder for
 * chaining, and build hands the current values to a new DefaultLimitations.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.limitations;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class LimitationsBuilder {

    private TimeInterval timeLimit;
    private Optional<MemoryUnit> memoryLimit;
    private Optional<Integer> coreLimit;

    /**
     * Memory and core limits start absent, and no setter can make them absent again, so an unset
     * limit comes only from never calling its setter or from copying an absent one.
     */
    private LimitationsBuilder(TimeInterval timeLimit) {
        this.timeLimit = timeLimit;
        this.memoryLimit = Optional.absent();
        this.coreLimit = Optional.absent();
    }

    private LimitationsBuilder(Limitations limitations) {
        this.timeLimit = limitations.getTimeLimit();
        this.memoryLimit = limitations.getMemoryLimit();
        this.coreLimit = limitations.getProcessorLimit();
    }

    public static LimitationsBuilder from(TimeInterval timeLimit) {
        return new LimitationsBuilder(checkNotNull(timeLimit));
    }

    public static LimitationsBuilder from(Limitations limitations) {
        return new LimitationsBuilder(checkNotNull(limitations));
    }

    public LimitationsBuilder setTimeLimit(TimeInterval timeLimit) {
        this.timeLimit = checkNotNull(timeLimit);
        return this;
    }

    public LimitationsBuilder setMemoryLimit(MemoryUnit memoryLimit) {
        checkNotNull(memoryLimit);
        this.memoryLimit = Optional.of(memoryLimit);
        return this;
    }

    public LimitationsBuilder setCoreLimit(int coreLimit) {
        checkNotNull(coreLimit);
        this.coreLimit = Optional.of(coreLimit);
        return this;
    }

    /**
     * Each call creates a new instance from the current values, so the builder can keep changing
     * and build again.
     */
    public Limitations build() {
        return new DefaultLimitations(timeLimit, memoryLimit, coreLimit);
    }
}
