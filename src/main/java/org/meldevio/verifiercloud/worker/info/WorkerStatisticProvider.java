package org.meldevio.verifiercloud.worker.info;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.global.util.time.TimeProvider;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerState;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerStatistic;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.run.Executor;
import org.meldevio.verifiercloud.worker.run.WorkerModel;
import org.meldevio.verifiercloud.worker.run.WorkerStateListener;

/**
 * Provides statistical information about current and former system loads, working occupation time
 * and idle time of the worker.
 */
public class WorkerStatisticProvider implements WorkerStateListener {

  /**
   * Window lengths for the 1-, 5- and 15-minute load averages. The 15-minute window is the
   * longest, so it decides which history entries are still needed.
   */
  private static final TimeInterval MINUTE_1 = TimeInterval.minutes(1);
  private static final TimeInterval MINUTES_5 = TimeInterval.minutes(5);
  private static final TimeInterval MINUTES_15 = TimeInterval.minutes(15);

  private final WorkerModel worker;
  private final Executor executor;
  private final SystemInformationProvider systemInformationProvider;
  private final TimeProvider timeProvider;
  private final Logger logger;

  private final AtomicLong overallTime = new AtomicLong();
  private final AtomicLong userOccupiedTime = new AtomicLong();
  private final AtomicLong idleTime = new AtomicLong();
  private final AtomicDouble overallLoad = new AtomicDouble();
  private final AtomicLong lastChange;
  private final AtomicBoolean userOccupied;
  private final AtomicBoolean idle;
  private final AtomicDouble load;
  /**
   * Maps the time in milliseconds at which a load was sampled to that load, which holds until the
   * next newer key or until now. Iterating it requires holding its lock.
   */
  private final NavigableMap<Long, Double> loadHistory;

  private final AtomicBoolean initialized;

  @Inject
  public WorkerStatisticProvider(
      WorkerModel worker,
      Executor executor,
      SystemInformationProvider systemInformationProvider,
      TimeProvider timeProvider,
      Logger logger)
      throws SystemEnvironmentException {

    this.initialized = new AtomicBoolean(false);

    // Ensure the needed information providers exist.
    this.worker = Preconditions.checkNotNull(worker);
    this.executor = Preconditions.checkNotNull(executor);
    this.systemInformationProvider = Preconditions.checkNotNull(systemInformationProvider);
    this.timeProvider = Preconditions.checkNotNull(timeProvider);
    this.logger = logger;

    // Get some initial information.
    this.lastChange = new AtomicLong(timeProvider.getMillis());
    // These calls read worker, executor, systemInformationProvider and logger, so those fields
    // must be assigned above first.
    this.userOccupied = new AtomicBoolean(isUserOccupied());
    this.idle = new AtomicBoolean(isIdle());
    this.load = new AtomicDouble(getCurrentLoad());
    this.loadHistory = Maps.synchronizedNavigableMap(Maps.<Long, Double>newTreeMap());
    this.loadHistory.put(lastChange.get(), load.get());
  }

  /**
   * Registering here rather than in the constructor keeps `this` from escaping before construction
   * ends. The getAndSet makes repeated or concurrent calls register only once.
   */
  public void initialize() {

    // This method should be called by an extra method to prevent from escaping the constructor.
    if (!initialized.getAndSet(true)) {

      // Ensure that the state is updated everytime it changes.
      worker.registerStateChangeListener(this);
    }
  }

  /**
   * Provides statistical information about current and former system loads, working occupation time
   * and idle time of the worker.
   *
   * @return Statistical information about current and former system loads, working occupation time
   * and idle time of the worker.
   */
  public WorkerStatistic getWorkerStatistic() {

    Preconditions.checkState(initialized.get(), "Call initialize() first.");

    WorkerStatistic statistic =
        new WorkerStatistic(
            overallLoad.get(),
            getRelativeUserOccupiedTime(),
            getRelativeIdleTime(),
            getLoadData());

    return statistic;
  }

  /**
   * Time-weighted average loads over the last 1, 5 and 15 minutes. Before the first state change
   * no interval has been aggregated, so the data is reported as invalid.
   */
  private LoadData getLoadData() {
    if (overallTime.get() == 0) {
      return LoadData.invalidLoadData();
    }
    long currentTime = this.timeProvider.getMillis();

    long lastComputedTime = currentTime;
    // Includes the interval that is still running since the last state change.
    long overallTime = this.overallTime.get() + (currentTime - this.lastChange.get());
    float weightedLoadSum1Minute = 0f;
    float weightedLoadSum5Minutes = 0f;
    float weightedLoadSum15Minutes = 0f;

    // Windows shrink to the time actually observed, so a young worker is not averaged over time
    // with no data. With 3 minutes observed, the windows are 60000, 180000 and 180000 ms.
    long timeToCompute1Minute = Math.min(MINUTE_1.toMilliseconds(), overallTime);
    long timeToCompute5Minutes = Math.min(MINUTES_5.toMilliseconds(), overallTime);
    long timeToCompute15Minutes = Math.min(MINUTES_15.toMilliseconds(), overallTime);

    long remainingTimeToCompute1Minute = timeToCompute1Minute;
    long remainingTimeToCompute5Minutes = timeToCompute5Minutes;
    long remainingTimeToCompute15Minutes = timeToCompute15Minutes;
    synchronized (loadHistory) {
      // Walks newest first, and each load is weighted by how long it was in effect. Example:
      // entries at 0 (0.5) and 40000 (1.0), now 100000, overall 100000. The 1-minute window gives
      // 60000*1.0/60000 = 1.0. The 5-minute window gives (60000*1.0 + 40000*0.5)/100000 = 0.8.
      Iterator<Long> it = loadHistory.descendingKeySet().iterator();

      while (it.hasNext()) {
        long time = it.next();
        double load = loadHistory.get(time);
        long timeToLastTime = lastComputedTime - time;

        if (remainingTimeToCompute1Minute > 0) {
          long timeWeight = Math.min(timeToLastTime, remainingTimeToCompute1Minute);
          // The compound assignment narrows the double product to float.
          weightedLoadSum1Minute += timeWeight * load;
          remainingTimeToCompute1Minute -= timeWeight;
        }
        if (remainingTimeToCompute5Minutes > 0) {
          long timeWeight = Math.min(timeToLastTime, remainingTimeToCompute5Minutes);
          weightedLoadSum5Minutes += timeWeight * load;
          remainingTimeToCompute5Minutes -= timeWeight;
        }
        // The entry that fills the 15-minute window is still counted. Only entries older than it
        // reach the else branch.
        if (remainingTimeToCompute15Minutes > 0) {
          long timeWeight = Math.min(timeToLastTime, remainingTimeToCompute15Minutes);
          weightedLoadSum15Minutes += timeWeight * load;
          remainingTimeToCompute15Minutes -= timeWeight;
        } else {
          // remove unnecessary history entry
          // 15 minutes is largest time window and therefore sufficient
          it.remove();
        }
        // The next older entry was in effect until this one started.
        lastComputedTime = time;
      }
    }

    float load1Minute = weightedLoadSum1Minute / timeToCompute1Minute;
    float load5Minutes = weightedLoadSum5Minutes / timeToCompute5Minutes;
    float load15Minutes = weightedLoadSum15Minutes / timeToCompute15Minutes;
    return new LoadData(load1Minute, load5Minutes, load15Minutes);
  }

  /**
   * Provides the relative time the worker has been occupied by the user related to the whole time
   * since the worker was started.
   *
   * @return Relative time the worker has been occupied by the user
   */
  private double getRelativeUserOccupiedTime() {

    double relativeUserOccupiedTime;
    if (this.overallTime.get() != 0) {
      // overall time already aggregated
      relativeUserOccupiedTime = this.userOccupiedTime.doubleValue() / this.overallTime.doubleValue();
    } else {
      // not finished first worker state yet
      relativeUserOccupiedTime = this.userOccupied.get() ? 1 : 0;
    }
    return relativeUserOccupiedTime;
  }

  /**
   * Provides the relative time the worker has been idle (not occupied by the user and not occupied
   * by jobs) related to the whole time since the worker was started.
   *
   * @return Relative time the worker has been idle.
   */
  private double getRelativeIdleTime() {

    double relativeIdleTime;
    if (this.overallTime.get() != 0) {
      // overall time already aggregated
      relativeIdleTime = this.idleTime.doubleValue() / this.overallTime.doubleValue();
    } else {
      // not finished first worker state yet
      relativeIdleTime = this.userOccupied.get() ? 0 : 1;
    }

    if (relativeIdleTime > 1.0 || relativeIdleTime < 0.0) {
      logger.logf(
          Level.WARNING, "Relative idle time is out of range:%f.", relativeIdleTime);
    }
    return relativeIdleTime;
  }

  /**
   * This method is called whenever the worker's state changes and updates all necessary information
   * wherefore the last state was active.
   */
  @Override
  public void stateChanged() {

    long currentTime = timeProvider.getMillis();
    long timeSinceLastUpdate = currentTime - this.lastChange.get();

    // update load before accessing sync data structures
    double lastLoad;
    try {
      // Swaps in the new sample and returns the load that held during the interval just ended. The
      // checked exception is wrapped because this method declares none.
      lastLoad = this.load.getAndSet(getCurrentLoad());
    } catch (SystemEnvironmentException e) {
      throw new RuntimeException(e);
    }

    // Update the overall load.
    if (timeSinceLastUpdate != 0) {
      // Time-weighted running mean, computed before overallTime is increased below. Example: 60000
      // ms at 0.5 plus 30000 ms at 0.8 gives (24000 + 30000) / 90000 = 0.6. Skipped for a zero
      // interval, where both times could be zero.
      this.overallLoad
          .set(
              (timeSinceLastUpdate * lastLoad + this.overallTime.get() * this.overallLoad.get())
                  / (this.overallTime.get() + timeSinceLastUpdate));
    }

    // A second change in the same millisecond replaces that entry.
    this.loadHistory.put(currentTime, this.load.get());
    // Update the overall time.
    this.overallTime.addAndGet(timeSinceLastUpdate);

    // Update the user occupied time if the worker was user occupied in this time frame.
    if (this.userOccupied.get()) {
      this.userOccupiedTime.addAndGet(timeSinceLastUpdate);
    }

    // Update the idle time if the worker was idle in this time frame.
    if (this.idle.get()) {
      this.idleTime.addAndGet(timeSinceLastUpdate);
    }

    // Set last change to the current time to update some information from now on.
    this.lastChange.set(currentTime);

    // Update information about the system load
    // This is performed after the computation of the overall time to prevent from including the
    // new behaviour already.
    this.userOccupied.set(isUserOccupied());
    // Sampled only after the finished interval was booked, so the new state counts from now on.
    this.idle.set(isIdle());
  }

  private boolean isUserOccupied() {
    return this.worker.getWorkerState().equals(WorkerState.USER_OCCUPIED);
  }

  private boolean isIdle() {
    // Idle means neither user-occupied nor running any partition.
    return !isUserOccupied() && this.executor.getExecutorState().getNumberOfPartitions() == 0;
  }

  /**
   * Fraction of usable processors or usable memory reserved by partitions, whichever is larger.
   * Example: 4 of 8 CPUs and 4 of 16 GB gives max(0.5, 0.25) = 0.5.
   */
  private double getCurrentLoad() throws SystemEnvironmentException {

    int reservedCpus = 0;
    MemoryUnit reservedMemory = MemoryUnit.zero();

    Iterable<WorkerPartitionInformation> partitions =
        this.executor.getExecutorState().getPartitions();
    for (WorkerPartitionInformation partion : partitions) {
      reservedCpus += partion.getNumberOfProcessors();
      // A partition's reserved memory is the sum of all values of its map.
      reservedMemory =
          MemoryUnit.sum(reservedMemory, MemoryUnit.sum(partion.getReservedMemory().values()));
    }

    double cpu =
        reservedCpus
            / ((double) systemInformationProvider.getProcessors().size()
                - systemInformationProvider.getUnusableProcessors().size());

    double memory = (double) reservedMemory.toByte() / systemInformationProvider.getUsableMemory().toByte();

    // Out-of-range values are only logged and returned unchanged.
    if (cpu > 1.0 || memory > 1.0 || cpu < 0.0 || memory < 0.0) {
      logger.logf(
          Level.WARNING,
          "Load is out of range. CPU: %f, memory: %f.",
          cpu,
          memory);
    }

    return Math.max(cpu, memory);
  }
}
