/*
 * Describes a worker host's user, platform, CPU, memory and NUMA layout, and cgroups availability
 * as a serializable, comparable value, so host descriptions can be sent between JVMs and sorted.
 */
package org.meldevio.verifiercloud.transportable.info.worker.constant;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Map;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public interface HostInformation extends Serializable, Comparable<HostInformation>
{

    String getUser();

    String getHostname();

    String getJavaVersion();

    String getOsName();

    String getOsVersion();

    String getCPUName();

    /**
     * Implementations supply this on their own; DefaultHostInformation derives it from the size of
     * its processor set.
     */
    int getNumberOfProcessors();

    ImmutableSet<Processor> getProcessors();

    Map<Processor, Integer> getProcessorNumaNodeMapping();

    MemoryUnit getTotalMemory();

    Map<Integer, MemoryUnit> getTotalNumaMemory();

    Frequency getCPUFrequency();

    boolean isCgroupsAvailable();
}
