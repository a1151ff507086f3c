package org.meldevio.verifiercloud.global.util.system.unimplemented;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Holds no state, so one instance can be shared freely.
 */
public class UnimplementedSystemInformationProvider implements SystemInformationProvider {
  @Override
  public String getUsername() {
    // Reads the JVM's "user.name" property, which gives null if the property is not set.
    return StandardSystemProperty.USER_NAME.value();
  }

  @Override
  public HostInformation getHostInformation() throws SystemEnvironmentException {
    // The SystemEnvironmentException named in the signature is never thrown; callers get the
    // unchecked exception instead.
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public MemoryUnit getFreeSpaceWorkingDir() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public MemoryUnit getFreeSpaceTemp() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public Frequency getProcessorFrequency() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public String getHostname() throws UnknownHostException {
    // getLocalHost throws UnknownHostException when the local name can't be resolved to an
    // address, and getHostName may do a reverse lookup, so the call can block on name resolution.
    return InetAddress.getLocalHost().getHostName();
  }

  @Override
  public ImmutableSet<Processor> getProcessors() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public Map<Processor, Integer> getProcessorNumaNodeMapping() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public MemoryUnit getTotalMemory() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public ImmutableMap<Integer, MemoryUnit> getTotalNumaMemory() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public MemoryUnit getAvailableMemory() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public ImmutableMap<Integer, MemoryUnit> getAvailableNumaMemory()
      throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public LoadData getLoad() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public String getCPUModel() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public boolean isCgroupsAvailable() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public ImmutableSet<Processor> getUnusableProcessors() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }

  @Override
  public MemoryUnit getUsableMemory() throws SystemEnvironmentException {
    throw new UnsupportedOperationException("Implementation missing for this operating system.");
  }
}
