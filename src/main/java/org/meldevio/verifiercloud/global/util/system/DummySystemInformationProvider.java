/*
 * Implements SystemInformationProvider with fixed in-memory values instead of querying the
 * machine. The processor set and total memory come from the constructor, and unusable processors
 * and usable memory can be replaced later through setters. getTotalNumaMemory reports the total
 * memory as one node. The other queries return constants: an empty string, an empty map, false or
 * null.
 */
package org.meldevio.verifiercloud.global.util.system;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class DummySystemInformationProvider implements SystemInformationProvider {
  private final ImmutableSet<Processor> processors;
  private final MemoryUnit totalMemory;

  /**
   * Stays an empty set until setUnusableProcessors is called.
   */
  private ImmutableSet<Processor> unusableProcessors = ImmutableSet.of();
  /**
   * Defaults to 1024 kilobytes until setUsableMemory is called, whatever total memory was passed
   * in.
   */
  private MemoryUnit usableMemory = MemoryUnit.kilobyte(1024L);

  public DummySystemInformationProvider(Collection<Processor> pProcessors, MemoryUnit pTotalMemory) {
    // Guava's copyOf takes a snapshot, so later changes to the caller's collection are not seen.
    // Duplicates collapse into one entry, and a null element throws NullPointerException.
    processors = ImmutableSet.copyOf(pProcessors);
    totalMemory = pTotalMemory;
  }

  @Override
  public String getUsername() {
    return "";
  }

  @Override
  public HostInformation getHostInformation() throws SystemEnvironmentException {
    // Returns null rather than throwing, so callers receive no host description at all.
    return null;
  }

  @Override
  public Frequency getProcessorFrequency() throws SystemEnvironmentException {
    return null;
  }

  @Override
  public String getHostname() throws UnknownHostException {
    return "";
  }

  @Override
  public ImmutableSet<Processor> getProcessors() throws SystemEnvironmentException {
    return processors;
  }

  @Override
  public Map<Processor, Integer> getProcessorNumaNodeMapping() throws SystemEnvironmentException {
    return ImmutableMap.of();
  }

  @Override
  public MemoryUnit getTotalMemory() throws SystemEnvironmentException {
    return totalMemory;
  }

  @Override
  public ImmutableMap<Integer, MemoryUnit> getTotalNumaMemory() throws SystemEnvironmentException {
    // Puts all memory on NUMA node 0; for example, a total of 8 GB yields {0: 8 GB}. The
    // processor-to-node mapping above is empty, so no processor is tied to that node.
    return ImmutableMap.of(0, totalMemory);
  }

  @Override
  public MemoryUnit getAvailableMemory() throws SystemEnvironmentException {
    return null;
  }

  @Override
  public ImmutableMap<Integer, MemoryUnit> getAvailableNumaMemory() throws SystemEnvironmentException {
    return null;
  }

  @Override
  public LoadData getLoad() throws SystemEnvironmentException {
    return null;
  }

  @Override
  public String getCPUModel() throws SystemEnvironmentException {
    return "";
  }

  @Override
  public boolean isCgroupsAvailable() throws SystemEnvironmentException {
    return false;
  }

  public void setUnusableProcessors(ImmutableSet<Processor> pUnusableProcessors) {
    // Stored as given, with no check that these processors belong to the constructor's set.
    unusableProcessors = pUnusableProcessors;
  }

  @Override
  public ImmutableSet<Processor> getUnusableProcessors() throws SystemEnvironmentException {
    return unusableProcessors;
  }

  public void setUsableMemory(MemoryUnit pUsableMemory) {
    // Not compared against totalMemory, so the usable amount may exceed the total.
    usableMemory = pUsableMemory;
  }

  @Override
  public MemoryUnit getUsableMemory() throws SystemEnvironmentException {
    return usableMemory;
  }

  @Override
  public MemoryUnit getFreeSpaceWorkingDir() throws SystemEnvironmentException {
    return null;
  }

  @Override
  public MemoryUnit getFreeSpaceTemp() throws SystemEnvironmentException {
    return null;
  }
}
