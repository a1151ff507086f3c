/*
 * Serializable read-only view of a run's limits: a time limit, plus memory and processor-count
 * limits that are Optional and may be absent.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.limitations;

import com.google.common.base.Optional;

import java.io.Serializable;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public interface Limitations extends Serializable {

    public abstract TimeInterval getTimeLimit();

    public abstract Optional<MemoryUnit> getMemoryLimit();

    public abstract Optional<Integer> getProcessorLimit();
}
