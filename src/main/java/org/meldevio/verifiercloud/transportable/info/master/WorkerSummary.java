/*
 * Bundles what the master knows about one worker into one serializable, unchangeable value: the
 * host's fixed hardware data, its latest runtime readings, its executor state, and the memory and
 * processors reserved on it. Most getters pass straight through to the host or runtime objects.
 * The derived ones combine them: unreserved memory is total minus reserved, system and unusable
 * memory, and unreserved processors are total minus reserved and unusable ones. The constructor
 * computes both of these once, so an inconsistent combination fails at creation rather than later.
 * getFullDescription renders a table for display, and toString renders a single aligned line for
 * listings.
 */
package org.meldevio.verifiercloud.transportable.info.master;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.meldevio.verifiercloud.global.Constants.SYSTEM_MEMORY;
import static org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit.bytes;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.util.TableFormatter;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.ExecutorState;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerRuntimeInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerStatistic;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * The <code>WorkerSummary</code> class stores an overview of a worker:
 * its state, host information, runtime information and the
 * reserved memory and processors.
 */
@Immutable
public class WorkerSummary implements Serializable {
  private static final long	serialVersionUID	= 874167932639399038L;

	private final HostInformation hostInformation;
	/**
	 * Absent when no start-up hostname is known; getFullDescription then leaves out the start-up
	 * address row.
	 */
	private final Optional<String> workerStartupHostname;
  private final ExternalWorkerState workerState;
	private final ExecutorState executorState;
	private final WorkerRuntimeInformation workerRuntimeInformation;
	private final MemoryUnit reservedMemory;
	/**
	 * Not checked on its own; a value larger than the processors left after unusable ones makes
	 * the constructor fail through getNumberOfUnreservedProcessors.
	 */
	private final int numberOfReservedProcesseors;

	public WorkerSummary(final ExternalWorkerState stateDescription,
	    final Optional<String> workerStartupHostname,
	    final ExecutorState executorState,
			final HostInformation hostInformation,
			final WorkerRuntimeInformation workerRuntimeInformation,
			final MemoryUnit reservedMemory,
			final int numberOfReservedProcesseors) {
		this.workerState = checkNotNull(stateDescription);
		this.workerStartupHostname = checkNotNull(workerStartupHostname);
    this.executorState = checkNotNull(executorState);
		this.hostInformation = checkNotNull(hostInformation);
		this.workerRuntimeInformation = checkNotNull(workerRuntimeInformation);
		this.reservedMemory = checkNotNull(reservedMemory);
		this.numberOfReservedProcesseors = numberOfReservedProcesseors;
		// Check memory and processor values
		getUnreservedMemory();
		getNumberOfUnreservedProcessors();
	}

	public String getWorkerHostname() {
	  return hostInformation.getHostname();
	}

	public ExternalWorkerState getWorkerState() {
	  return workerState;
	}

  public ExecutorState getExecutorState() {
    return executorState;
  }

	public String getSystemDescription() {
	  return hostInformation.getCPUName() + " [" + hostInformation.getNumberOfProcessors() + " processors, " + hostInformation.getTotalMemory() + " memory]";
	}

	public String getCPUName() {
	  return hostInformation.getCPUName();
	}

	public int getNumberOfProcessors() {
	  return hostInformation.getNumberOfProcessors();
	}

  public int getNumberOfReservedProcessors() {
    return numberOfReservedProcesseors;
  }

  /**
   * Counts the entries in the runtime report, so the value follows the latest runtime data rather
   * than the fixed host data.
   */
  public int getNumberOfUnusableProcessors() {
    return workerRuntimeInformation.getUnusableProcessors().size();
  }

  /**
   * Get the number of not reserved processors.
   * @return final number of not reserved processor of the worker
   */
	public int getNumberOfUnreservedProcessors() {
	  // Example: 8 processors, 2 reserved and 1 unusable give 8 - (2 + 1) = 5; with 6 reserved the
	  // result is -1, which fails the check and throws IllegalArgumentException.
	  int total = getNumberOfProcessors();
	  int reserved = getNumberOfReservedProcessors();
    int unusable = getNumberOfUnusableProcessors();
    int unreservedProcessors = total - (reserved + unusable);
    checkArgument(unreservedProcessors >= 0, "unreserved processors:" +
        unreservedProcessors + ", total processors:" + total +
        ", reserved processors:" + reserved + ", unusable processors:" + unusable);
	  return unreservedProcessors;
	}

	public MemoryUnit getTotalMemory() {
	  return hostInformation.getTotalMemory();
	}

	/**
	 * Whatever the runtime reports as free is subtracted from the host's total, so used memory
	 * covers memory held by any program, not only by reserved runs.
	 */
	public MemoryUnit getUsedMemory() {
	  return getTotalMemory().minus(getFreeMemory());
	}

	public MemoryUnit getFreeMemory() {
	  return workerRuntimeInformation.getFreeMemory();
	}

	public MemoryUnit getReservedMemory() {
		return reservedMemory;
	}

	/**
	 * Get the amount of memory that is still available for new runs.
	 * Reserved, system and unusable memory is subtracted.
	 * @return amount of not reserved memory
	 */
	public MemoryUnit getUnreservedMemory() {
		// All four values are converted to bytes so the subtraction is plain long arithmetic; e.g.
		// 16384 MiB total, 4096 reserved and 1024 unusable leave 11264 MiB minus the system share,
		// and a negative result throws IllegalArgumentException.
		long total = getTotalMemory().toByte();
		long reserved = getReservedMemory().toByte();
		long system = SYSTEM_MEMORY.toByte();
		long unusable = getUnusableMemory().toByte();
		long unreservedBytes = total - (reserved + system + unusable);
		checkArgument(unreservedBytes >= 0, "unreserved memory:" +
		    unreservedBytes + ", total memory:" + total +
		    ", reserved memory:" + reserved + ", system memory:" + system +
		    ", unusable memory:" + unusable);
		return bytes(unreservedBytes);
	}

  /**
   * Get the amount of memory that cannot be used, i.e. the total memory
   * minus the usable memory.
   * @return unusable memory
   */
	public MemoryUnit getUnusableMemory() {
	  // The total comes from the host data while the usable amount comes from the runtime report;
	  // getUnreservedMemory subtracts this difference as memory the worker may not use.
	  return hostInformation.getTotalMemory().minus(workerRuntimeInformation.getUsableMemory());
	}

	/**
	 * Space on the working directory of the worker.
	 * @return total available and usable space in working directory
	 */
	public MemoryUnit getFreeSpaceWorkingDirectory() {
	  return workerRuntimeInformation.getFreeSpaceWorkingDirectory();
	}

	/**
	 * Space on the temporary directory of the worker.
	 * @return total available and usable space in temporary directory
	 */
	public MemoryUnit getFreeSpaceTemporaryDir() {
	  return workerRuntimeInformation.getFreeSpaceTempFolder();
	}

	public boolean isUsercheckActive() {
	  return workerRuntimeInformation.isUserLoginCheckEnabled();
	}

  public boolean isCgroupsAvailable() {
    return hostInformation.isCgroupsAvailable();
  }

	public LoadData getLoadData() {
	  return workerRuntimeInformation.getLoadData();
	}

	public TimeInterval getUptime() {
	  return workerRuntimeInformation.getUptime();
	}

	public Optional<String> getStartupHostname() {
	  return workerStartupHostname;
	}

	public WorkerStatistic getWorkerStatistic() {
		return workerRuntimeInformation.getWorkerStatistic();
	}

	public String getFullDescription() {
	  TableFormatter table = new TableFormatter(2, 4);

	  // Executor partitions are listed only when the state is USER_OCCUPIED or AVAILABLE; other
	  // states show just the state row before the host details.
	  ExternalWorkerState state = getWorkerState();
	  table.addRow("Worker state:", state);
	  if (state == ExternalWorkerState.USER_OCCUPIED || state == ExternalWorkerState.AVAILABLE) {
	    table.addRow("Processor Partitions:", executorState);
	  }

	  FileStorageInformation fileStorageInfo = workerRuntimeInformation.getWorkerFileStorageInformation();
	  table.addRow("System:", hostInformation.getCPUName());
	  if (workerStartupHostname.isPresent()) {
	    table.addRow("Start-up address:", workerStartupHostname.get());
	  }
	  // Usable processors appear in parentheses only when they differ from the total, e.g. 8
	  // processors with 1 unusable print "8 (7)", while 8 with none unusable print "8".
	  int processors = hostInformation.getNumberOfProcessors();
	  int usableProcessors = processors - workerRuntimeInformation.getUnusableProcessors().size();
    if (processors != usableProcessors) {
	    table.addRow("Processors (Usable):", processors + " (" + usableProcessors + ")");
	  } else {
	    table.addRow("Processors:", processors);
	  }
	  table.addRow("Cores:",  getCoreCount());
	  table.addRow("Cgroups available:", hostInformation.isCgroupsAvailable() ? "yes" : "no");
	  table.addRow("Memory:", hostInformation.getTotalMemory());
	  table.addRow("Java version:", hostInformation.getJavaVersion());
	  table.addRow("Program user:", hostInformation.getUser());
	  // Lists are joined with ", ", so an empty list yields an empty cell rather than a missing
	  // row.
	  table.addRow("Current users:", Joiner.on(", ").join(workerRuntimeInformation.getActiveUsers()));
	  table.addRow("Running programs:", Joiner.on(", ").join(workerRuntimeInformation.getSortedActivePrograms()));
	  table.addRow("Usercheck:", isUsercheckActive() ? "activated" : "deactivated");
	  table.addRow("Worker Uptime:", getUptime());
	  table.addRow("Load:", getLoadData());
	  table.addRow("Free Memory:", workerRuntimeInformation.getFreeMemory());
	  table.addRow("Stored Files:", fileStorageInfo.getNumberOfStoredFiles());
	  table.addRow("Stored File Size:", fileStorageInfo.getStorageSize());
	  table.addRow("Available space working dir:",  workerRuntimeInformation.getFreeSpaceWorkingDirectory());
	  table.addRow("Available space temp dir:", workerRuntimeInformation.getFreeSpaceTempFolder());
	  table.addRow("Currently assigned runs:", executorState.getNumberOfPartitions());
	  table.addRow("Reserved processors:", getNumberOfReservedProcessors());

	  StringBuilder description = new StringBuilder();
	  // The hostname line comes first so the table that follows reads as belonging to that worker.
	  description.append(getWorkerHostname()).append(":\n");
	  description.append(table.buildTable());
	  return description.toString();
	}

	/**
	 * Counts distinct (core, socket) pairs, so hyper-threads on one core count once while equal
	 * core ids on different sockets count separately; e.g. cores 0 and 1 on socket 0 with two
	 * threads each, plus core 0 on socket 1, give 3 cores.
	 */
	private int getCoreCount() {
	  Set<Integer> cores = Sets.newHashSet();
	  // Compute a unique id for cores that includes the socket id
	  for (Processor processor : hostInformation.getProcessors()) {
	    // This assumes a maximum core id and socket id of 256
	    int coreSocketId = processor.getCoreId() | (processor.getSocketId() << 16);
	    cores.add(coreSocketId);
	  }
	  return cores.size();
	}

	@Override
	public String toString() {
	  // Pads the hostname to 14 characters and the state to one more than the longest name among
	  // all ExternalWorkerState values, so lines for different workers line up in columns before
	  // the system description.
	  String hostname = Strings.padEnd(getWorkerHostname(), 14, ' ');
	  // Find longest string in worker state description
	  int maxStateLength = 0;
	  for (ExternalWorkerState description : ExternalWorkerState.values()) {
	    maxStateLength = Math.max(description.toString().length(), maxStateLength);
	  }
	  String stateDescription = Strings.padEnd(getWorkerState().toString(), maxStateLength + 1, ' ');
	  return hostname + stateDescription + getSystemDescription();
	}
}
