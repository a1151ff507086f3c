/*
 * Linux implementation of SystemInformationProvider that gathers host facts from the cgroups,
 * memory, load and processor readers, the processor parsers, the local host name and file-store
 * usable space. The first successful getHostInformation call builds a DefaultHostInformation and
 * keeps it in a volatile field. After that, the processor, NUMA, total memory, CPU model and
 * cgroups getters answer from that snapshot instead of rereading the system. Load, available
 * memory, processor frequency, cgroup limits and free disk space are read fresh on every call.
 */
package org.meldevio.verifiercloud.global.util.system.linux;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.net.InternetDomainName;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;
import org.meldevio.verifiercloud.global.util.system.linux.cgroups.CgroupsReader;
import org.meldevio.verifiercloud.global.util.system.linux.load.LoadDataReader;
import org.meldevio.verifiercloud.global.util.system.linux.memory.MemoryReader;
import org.meldevio.verifiercloud.global.util.system.linux.processors.ProcessorReader;
import org.meldevio.verifiercloud.transportable.info.processors.NumaProcessorParser;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.processors.ProcessorParser;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.constant.DefaultHostInformation;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class LinuxSystemInformationProvider implements SystemInformationProvider {

  /**
   * Free temp space is always measured on the file store that holds /tmp, whatever java.io.tmpdir
   * says.
   */
  private static final Path TMP_PATH = Paths.get("/tmp");

  private final CgroupsReader           cgroupsReader;
  private final MemoryReader            memoryReader;
  private final LoadDataReader          loadDataReader;
  private final ProcessorReader         processorReader;

  /**
   * The snapshot starts absent and is never cleared once set. Until the first successful
   * getHostInformation, the static getters read the live system on each call.
   */
  private volatile Optional<HostInformation> hostInformation = Optional.<HostInformation>absent();

  @Inject
  public LinuxSystemInformationProvider(final Logger logger) {
    // Only the cgroups reader receives the logger; the other readers are built without arguments.
    cgroupsReader    = new CgroupsReader(logger);
    memoryReader     = new MemoryReader();
    loadDataReader   = new LoadDataReader();
    processorReader  = new ProcessorReader();
  }

  @Override
  public String getUsername() {
    return StandardSystemProperty.USER_NAME.value();
  }

  @Override
  public HostInformation getHostInformation()
      throws SystemEnvironmentException {
    // While the snapshot is being built the field is still absent, so each getter called here
    // reads the live system. An UnknownHostException from getHostname is wrapped, and the getters'
    // own SystemEnvironmentExceptions propagate unchanged.
    if (!hostInformation.isPresent()) {
      try {
        HostInformation hostInfo = new DefaultHostInformation(
            getHostname(),
            getUsername(),
            getCPUModel(),
            getProcessors(),
            getProcessorNumaNodeMapping(),
            getProcessorFrequency(),
            getTotalMemory(),
            getTotalNumaMemory(),
            isCgroupsAvailable());
        // The snapshot is stored only after every getter has succeeded, so a failure leaves the
        // field absent and the next call tries again.
        hostInformation = Optional.of(hostInfo);
      } catch (UnknownHostException e) {
        throw new SystemEnvironmentException(e);
      }
    }
    return hostInformation.get();
  }

  @Override
  public Frequency getProcessorFrequency() throws SystemEnvironmentException {
    return processorReader.getMaxFrequency();
  }

  @Override
  public String getHostname() throws UnknownHostException {
    // Only the exact name "localhost" is rejected, and the check runs before shortening. A host
    // that resolves itself only to localhost fails with UnknownHostException instead of reporting
    // that name.
    String hostname = InetAddress.getLocalHost().getHostName();
    if (hostname.equals("localhost")) {
      throw new UnknownHostException("Host name is invalid: localhost");
    } else {
      return shortenHostname(hostname);
    }
  }

  @VisibleForTesting
  static String shortenHostname(final String hostname) {
    // A syntactically valid domain name is cut to its first label, e.g. "worker1.lab.example.org"
    // becomes "worker1". Names that InternetDomainName rejects are returned unchanged.
    if (InternetDomainName.isValid(hostname)) {
      return InternetDomainName.from(hostname).parts().get(0);
    } else {
      return hostname;
    }
  }

  @Override
  public ImmutableSet<Processor> getProcessors() throws SystemEnvironmentException {
    // Once the snapshot exists, it answers; before that, processor information is parsed anew on
    // each call.
    if (hostInformation.isPresent()) {
      return hostInformation.get().getProcessors();
    } else {
      return ImmutableSet.copyOf(ProcessorParser.parseProcessorInformation());
    }
  }

  @Override
  public Map<Processor, Integer> getProcessorNumaNodeMapping()
      throws SystemEnvironmentException {
    if (hostInformation.isPresent()) {
      return hostInformation.get().getProcessorNumaNodeMapping();
    } else {
      // The parsed map is copied into an ImmutableMap, so callers cannot change the mapping later
      // stored in the snapshot.
      return ImmutableMap.copyOf(NumaProcessorParser.parseProcessorNumaInfo());
    }
  }

  @Override
  public MemoryUnit getTotalMemory() throws SystemEnvironmentException {
    if (hostInformation.isPresent()) {
      return hostInformation.get().getTotalMemory();
    } else {
      return memoryReader.readTotalMemory();
    }
  }

  @Override
  public Map<Integer, MemoryUnit> getTotalNumaMemory() throws SystemEnvironmentException {
    if (hostInformation.isPresent()) {
      return hostInformation.get().getTotalNumaMemory();
    } else {
      return memoryReader.readTotalNumaMemory();
    }
  }

  @Override
  public String getCPUModel() throws SystemEnvironmentException {
    if (hostInformation.isPresent()) {
      return hostInformation.get().getCPUName();
    } else {
      return processorReader.getCPUModel();
    }
  }

  @Override
  public boolean isCgroupsAvailable() throws SystemEnvironmentException {
    if (hostInformation.isPresent()) {
      return hostInformation.get().isCgroupsAvailable();
    } else {
      return cgroupsReader.isCgroupsAvailable();
    }
  }

  @Override
  public LoadData getLoad() throws SystemEnvironmentException {
    // Load, available memory and available NUMA memory change over time, so these methods bypass
    // the snapshot.
    return loadDataReader.readLoad();
  }

  @Override
  public MemoryUnit getAvailableMemory() throws SystemEnvironmentException {
    return memoryReader.readAvailableMemory();
  }

  @Override
  public Map<Integer, MemoryUnit> getAvailableNumaMemory() throws SystemEnvironmentException {
    return memoryReader.readAvailableNumaMemory();
  }

  @Override
  public ImmutableSet<Processor> getUnusableProcessors() throws SystemEnvironmentException {
    // Absent means no cgroup CPU restriction was found, so no processor is reported unusable.
    Optional<String> availableProcessors = cgroupsReader.getCgroupProcessorLimitations();
    if (!availableProcessors.isPresent()) {
      return ImmutableSet.of();
    }

    String actuallyAvailableProcessors = availableProcessors.get();
    // This comes from the snapshot if it exists, otherwise it is freshly parsed.
    ImmutableSet<Processor> allProcessors = getProcessors();
    return calculateUnusableProcessors(actuallyAvailableProcessors, allProcessors);
  }

  @VisibleForTesting
  static ImmutableSet<Processor> calculateUnusableProcessors(
      String availableProcessors,
      ImmutableSet<Processor> allProcessors) {

    // Parses a CPU list such as "0-3,8,10-11" into {0,1,2,3,8,10,11}, then returns every processor
    // whose id is not in that set. With processors 0 to 11, the result is ids 4, 5, 6, 7 and 9.
    // Entries are parsed exactly as given, so surrounding whitespace or an empty entry makes
    // Integer.parseInt throw NumberFormatException.
    final Set<Integer> usableProcessors = Sets.newHashSet();
    for (String interval : Splitter.on(',').split(availableProcessors)) {
      if (interval.contains("-")) {
        String[] intervalPoints = interval.split("-");
        int intervalStart = Integer.parseInt(intervalPoints[0]);
        int intervalEnd = Integer.parseInt(intervalPoints[1]);
        // Both range bounds are inclusive, and a range whose end is below its start adds nothing.
        for (int i = intervalStart; i <= intervalEnd; i++) {
          usableProcessors.add(i);
        }
      } else {
        usableProcessors.add(Integer.parseInt(interval));
      }
    }

    return FluentIterable.from(allProcessors).filter(new Predicate<Processor>() {
      @Override
      public boolean apply(@Nonnull Processor input) {
        Preconditions.checkNotNull(input);
        return !usableProcessors.contains(input.getProcessorId());
      }
    }).toSet();
  }

  @Override
  public MemoryUnit getUsableMemory() throws SystemEnvironmentException {
    // Returns the smaller of the cgroup memory limit and the machine's total memory, e.g. a 64 GiB
    // limit on a 16 GiB host yields 16 GiB. Without a limit, the total is returned.
    Optional<MemoryUnit> cgroupMemoryLimit = cgroupsReader.getCgroupMemoryLimit();
    // The total comes from the snapshot when present, otherwise from a fresh read.
    MemoryUnit totalMemory = getTotalMemory();
    if (cgroupMemoryLimit.isPresent()) {
      return MemoryUnit.min(cgroupMemoryLimit.get(), totalMemory);
    }
    return totalMemory;
  }

  @Override
  public MemoryUnit getFreeSpaceWorkingDir() throws SystemEnvironmentException {
    // Any IOException from locating the file store or reading its space is wrapped in
    // SystemEnvironmentException.
    Path workingDir = SystemInformationUtils.getWorkingDir();
    try {
      FileStore workingDirFileStore = Files.getFileStore(workingDir);
      return getFreeSpace(workingDirFileStore);
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }
  }

  @Override
  public MemoryUnit getFreeSpaceTemp() throws SystemEnvironmentException {
    try {
      // The temp variant differs only in the path it looks up: the fixed /tmp path instead of the
      // working directory.
      FileStore workingDirFileStore = Files.getFileStore(TMP_PATH);
      return getFreeSpace(workingDirFileStore);
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }
  }

  /**
   * Uses FileStore.getUsableSpace, which also accounts for restrictions on this JVM, so it can be
   * smaller than the unallocated space.
   */
  private MemoryUnit getFreeSpace(FileStore fileStore) throws IOException {
    long usableSpaceBytes = fileStore.getUsableSpace();
    return MemoryUnit.bytes(usableSpaceBytes);
  }
}
