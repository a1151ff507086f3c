/*
 * Holds an immutable snapshot of a worker host. The caller supplies the user, hostname, CPU model
 * and frequency, processor set and NUMA mapping, memory totals and the cgroups flag. The Java
 * version, OS name and OS version come from system properties of the JVM that runs the
 * constructor. Equality is decided by compareTo, which walks a fixed chain of getters, so equals,
 * compareTo and hashCode have to be changed together.
 */
package org.meldevio.verifiercloud.transportable.info.worker.constant;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Host information whose Java and OS properties are taken from the current JVM.
 * <p/>
 * Instances are ordered by user first, then by hostname and the remaining properties.
 */
@Immutable
public class DefaultHostInformation implements HostInformation
{

    private static final long serialVersionUID = 5L;

    private final String user;
    private final String hostname;
    /**
     * Initializers run only when an instance is constructed, and Java deserialization of this
     * Serializable class restores the stored value instead, so a copy received from another JVM
     * keeps the sender's version and OS values.
     */
    private final String javaVersion = StandardSystemProperty.JAVA_VERSION.value();
    private final String osName = StandardSystemProperty.OS_NAME.value();
    private final String osVersion = StandardSystemProperty.OS_VERSION.value();
    private final String cpuModel;
    private final ImmutableSet<Processor> processors;
    private final ImmutableMap<Processor, Integer> processorNumaNodeMapping;
    private final Frequency cpuFrequency;
    private final MemoryUnit totalMemory;
    private final Map<Integer, MemoryUnit> totalNumaMemory;
    private final boolean isCgroupsAvailable;

    public DefaultHostInformation(
            String hostname,
            String user,
            String cpuModel,
            Set<Processor> processors,
            Map<Processor, Integer> processorNumaNodeMapping,
            Frequency cpuFrequency,
            MemoryUnit totalMemory,
            Map<Integer, MemoryUnit> totalNumaMemory, boolean isCgroupsAvailable)
    {

        // Strings.isNullOrEmpty makes both null and "" fail with IllegalArgumentException, and the
        // same rule applies to hostname, user and cpuModel.
        checkArgument(!Strings.isNullOrEmpty(hostname));
        this.hostname = hostname;

        checkArgument(!Strings.isNullOrEmpty(user));
        this.user = user;

        checkArgument(!Strings.isNullOrEmpty(cpuModel));
        this.cpuModel = cpuModel;

        // A null set fails here with NullPointerException from isEmpty, and an empty one fails
        // with IllegalArgumentException; the copy keeps later changes to the caller's set out of
        // this object.
        checkArgument(!processors.isEmpty());
        this.processors = ImmutableSet.copyOf(processors);

        checkArgument(!processorNumaNodeMapping.isEmpty());
        this.processorNumaNodeMapping = ImmutableMap.copyOf(processorNumaNodeMapping);

        this.cpuFrequency = checkNotNull(cpuFrequency);

        // totalNumaMemory must hold at least one entry, while totalMemory only has to be non-null.
        checkArgument(!totalNumaMemory.isEmpty());
        this.totalNumaMemory = checkNotNull(totalNumaMemory);
        this.totalMemory = checkNotNull(totalMemory);

        this.isCgroupsAvailable = isCgroupsAvailable;
    }

    @Override
    public String getUser()
    {
        return user;
    }

    @Override
    public String getHostname()
    {
        return hostname;
    }

    @Override
    public String getJavaVersion()
    {
        return javaVersion;
    }

    @Override
    public String getOsName()
    {
        return osName;
    }

    @Override
    public String getOsVersion()
    {
        return osVersion;
    }

    @Override
    public String getCPUName()
    {
        return cpuModel;
    }

    @Override
    public int getNumberOfProcessors()
    {
        // Counted from the stored set instead of being kept in a separate field.
        return processors.size();
    }

    @Override
    public ImmutableSet<Processor> getProcessors()
    {
        return processors;
    }

    @Override
    public Map<Processor, Integer> getProcessorNumaNodeMapping()
    {
        return processorNumaNodeMapping;
    }

    @Override
    public MemoryUnit getTotalMemory()
    {
        return totalMemory;
    }

    @Override
    public Map<Integer, MemoryUnit> getTotalNumaMemory()
    {
        return totalNumaMemory;
    }

    @Override
    public Frequency getCPUFrequency()
    {
        return cpuFrequency;
    }

    @Override
    public boolean isCgroupsAvailable()
    {
        return isCgroupsAvailable;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof DefaultHostInformation))
        {
            return false;
        }
        // A HostInformation of any other class is unequal here, even when compareTo against it
        // would return 0.
        return 0 == compareTo((DefaultHostInformation) other);
    }

    @Override
    public int compareTo(HostInformation that)
    {
        // Fields are compared in this order and the first non-zero result decides; for example,
        // users "u1" and "u2" settle the order before hostnames are looked at. Only a tie on every
        // step gives 0, which equals treats as equality.
        return ComparisonChain.start()
                .compare(this.getUser(), that.getUser())
                .compare(this.getHostname(), that.getHostname())
                .compare(this.getJavaVersion(), that.getJavaVersion())
                .compare(this.getOsName(), that.getOsName())
                .compare(this.getOsVersion(), that.getOsVersion())
                .compare(this.getCPUName(), that.getCPUName())
                .compare(this.getCPUFrequency(), that.getCPUFrequency())
                .compare(this.getNumberOfProcessors(), that.getNumberOfProcessors())
                .compare(this.getTotalMemory(), that.getTotalMemory())
                .compare(this.getTotalNumaMemory(), that.getTotalNumaMemory(), Ordering.usingToString())
                .compareTrueFirst(this.isCgroupsAvailable(), that.isCgroupsAvailable()).result();
    }

    @Override
    public int hashCode()
    {
        // Hashes a subset of the fields that compareTo uses (no OS name or version, processor set
        // or NUMA mapping), so hosts that compare as 0 still get equal hashes.
        return Objects.hash(user, hostname, javaVersion, cpuModel, cpuFrequency, processors.size(), totalMemory,
                totalNumaMemory, isCgroupsAvailable);
    }

}
