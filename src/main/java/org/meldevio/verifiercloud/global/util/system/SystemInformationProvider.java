package org.meldevio.verifiercloud.global.util.system;

import com.google.common.collect.ImmutableSet;

import java.net.UnknownHostException;
import java.util.Map;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * getHostname alone throws UnknownHostException instead of SystemEnvironmentException.
 * DummySystemInformationProvider returns null from getHostInformation, getAvailableMemory, getLoad
 * and others, and empty strings from getUsername and getCPUModel.
 */
public interface SystemInformationProvider {
  /**
   * Get the name of the current user on the current system.
   * @return A String with the username.
   */
  String getUsername();

  HostInformation getHostInformation() throws SystemEnvironmentException;

  /**
   * Returns the free space (primary used as required space) on the file system used as the working dir.
   * @return A memory unit object representing the free space
   * @throws SystemEnvironmentException If the system is configured in an unexpected way.
   */
  MemoryUnit getFreeSpaceWorkingDir() throws SystemEnvironmentException;

  /**
   * Counterpart of getFreeSpaceWorkingDir for the temporary directory.
   */
  MemoryUnit getFreeSpaceTemp() throws SystemEnvironmentException;

  /**
   * Get the frequency of the first processor available.
   *
   * @return A frequency object with the frequency.
   */
  Frequency getProcessorFrequency() throws SystemEnvironmentException;

  /**
   * Returns the hostname of the current system or throws an exception.
   */
  String getHostname() throws UnknownHostException;

  /**
   * Get a set with all available processors on the current system.
   *
   * @return a set with the available processors
   */
  ImmutableSet<Processor> getProcessors() throws SystemEnvironmentException;

  /**
   * Returns a mapping of processors to numa nodes.
   * @return a map (Processors to numa nodes).
   */
  Map<Processor, Integer> getProcessorNumaNodeMapping() throws SystemEnvironmentException;

  /**
   * Returns the total amount of memory available on the current system.
   * For accounting in cgroups see getUsableMemory()!
   *
   * @return A memory unit
   */
  MemoryUnit getTotalMemory() throws SystemEnvironmentException;

  /**
   * Returns the total amount of memory available on the current system per numa node.
   * For accounting in cgroups see getUsableMemory()!
   *
   * @return A map of memory units
   */
  Map<Integer, MemoryUnit> getTotalNumaMemory() throws SystemEnvironmentException;

  MemoryUnit getAvailableMemory() throws SystemEnvironmentException;

  /**
   * Keyed by NUMA node number, the same integers used as values in getProcessorNumaNodeMapping.
   */
  Map<Integer, MemoryUnit> getAvailableNumaMemory() throws SystemEnvironmentException;

  LoadData getLoad() throws SystemEnvironmentException;

  String getCPUModel() throws SystemEnvironmentException;

  /**
   * Test if cgroups are of limiting type are available. Only if cgroups
   * can limit CPU usage of subsystem processes we assume that cgroups are available.
   *
   * @return True if limiting cgroups are available, false otherwise
   */
  boolean isCgroupsAvailable() throws SystemEnvironmentException;

  ImmutableSet<Processor> getUnusableProcessors() throws SystemEnvironmentException;

  /**
   * Returns the maximal usable memory for subsystem processes on the current system.
   *
   * @return A memory unit
   */
  MemoryUnit getUsableMemory() throws SystemEnvironmentException;
}
