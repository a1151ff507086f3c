/*
 * getInstance hands out one shared instance, and readResolve restores that same instance after
 * deserialization. The satisfaction test ignores memory, CPU name and cgroups. Through the
 * inherited conversion, the empty model list yields scheduled requirements with no CPU model. The
 * inherited equals also makes it equal to any Requirements reporting the same fixed values, such
 * as a DefaultRequirements with one processor, no memory, no models and no cgroups.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.requirements;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Requirements that only ask for a single processor,
 * without any memory, cpu model or cgroups requirements.
 */
@Immutable
public class MinimalRequirements extends AbstractRequirements {
    private static final long serialVersionUID = 7206844309205691137L;

    private static final MinimalRequirements INSTANCE = new MinimalRequirements();

    private MinimalRequirements() {}

    public static MinimalRequirements getInstance() {
        return INSTANCE;
    }

    @Override
    public Optional<MemoryUnit> getMemoryRequirements() {
        return Optional.absent();
    }

    @Override
    public int getProcessorRequirements() {
        return 1;
    }

    @Override
    public List<String> getCPURequirements() {
        return ImmutableList.of();
    }

    @Override
    public boolean requireCgroups() {
        return false;
    }

    @Override
    public boolean isSatisfiedBy(MemoryUnit availableMemory,
                                 Map<Integer, MemoryUnit> freeNumaMemory,
                                 Set<Processor> usableProcessors,
                                 int maxUsableCoresPerSoket,
                                 HostInformation hostInformation) {

        checkNotNull(availableMemory);
        checkNotNull(freeNumaMemory);
        checkNotNull(usableProcessors);
        checkNotNull(hostInformation);
        // Every argument is still null-checked, and zero cores per socket passes this check; the
        // cores-per-socket value does not affect the result.
        checkArgument(maxUsableCoresPerSoket >= 0);

        return usableProcessors.size() > 0;
    }

    /**
     * Returns the singleton instance.
     *
     * @return  the singleton instance
     */
    private Object readResolve() {
        // Java serialization calls readResolve after reading an object, so a deserialized copy is
        // replaced by INSTANCE and identity comparison with the singleton still holds.
        return INSTANCE;
    }
}
