/*
 * Returns fixed placeholder values for every host property, so code that needs a HostInformation
 * can run without reading a real machine. Instances compare as 0 against any HostInformation and
 * are equal to any non-null object.
 */
package org.meldevio.verifiercloud.transportable.info.worker.constant;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class DummyHostInformation implements HostInformation {

    @Override
    public int compareTo(HostInformation o)
    {
        // Always 0, so in sorted collections this host ties with every other host; a TreeSet that
        // holds one would reject any other host as a duplicate.
        return 0;
    }


    @Override
    public boolean equals(final Object obj)
    {
        // Returns true for any non-null argument, including objects of other types.
        return obj != null;
    }

    @Override
    public int hashCode()
    {
        // Constant, so that every instance that compares equal has the same hash code.
        return 0;
    }

    @Override
    public String getUser()
    {
        return "user";
    }

    @Override
    public String getHostname()
    {
        return "host";
    }

    @Override
    public String getJavaVersion()
    {
        return "1.7.0_21";
    }

    @Override
    public String getOsName()
    {
        return "Homebrew Linux";
    }

    @Override
    public String getOsVersion()
    {
        return "3.14";
    }

    @Override
    public String getCPUName()
    {
        return "Intel(R) Core(TM) i7-2600 CPU @ 3.40GHz";
    }

    @Override
    public int getNumberOfProcessors()
    {
        // A fixed count that is not derived from getProcessors, which returns an empty set.
        return 2;
    }

    @Override
    public MemoryUnit getTotalMemory()
    {
        return MemoryUnit.megabyte(2048);
    }

    @Override
    public Map<Integer, MemoryUnit> getTotalNumaMemory()
    {
        // The single NUMA node 0 holds the same 2048 MB as the total memory.
        return ImmutableMap.of(0, MemoryUnit.megabyte(2048));
    }

    @Override
    public Frequency getCPUFrequency()
    {
        return Frequency.inGHz(2);
    }

    @Override
    public ImmutableSet<Processor> getProcessors()
    {
        return ImmutableSet.of();
    }

    @Override
    public Map<Processor, Integer> getProcessorNumaNodeMapping()
    {
        return ImmutableMap.of();
    }

    @Override
    public boolean isCgroupsAvailable()
    {
        return true;
    }
}
