package org.meldevio.verifiercloud.worker.run.energy;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicLong;

import org.meldevio.verifiercloud.global.util.system.EnergyProvider;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionState;
import org.meldevio.verifiercloud.transportable.units.energy.Energy;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;

/**
 * Measures the energy consumed by all partitions in the state PROCESSING_RUN.
 * Energy is split equally among all currently running partitions. Balancing is done independently
 * from the individual core an partition is assigned to.
 *
 */
public class DefaultEnergyMeasurement implements EnergyMeasurement {

  /**
   * the energy provider is used to get the current total energy consumption
   */
  private final EnergyProvider energyProvider;

  /**
   * collect all partitions that are currently processing a run
   */
  private final Map<WorkerPartition, Energy> currentRuns = Maps.newConcurrentMap();

  /**
   * last measurement of the energy consumption to calculate the difference of
   * two measurements
   */
  private AtomicLong lastMeasurementInMilliJoule = new AtomicLong();

  /**
   * Creates a new energy measurement for the partitions based on energyProvider which returns the
   * current energy.
   *
   * @param energyProvider to provide the current energy consumption
   */
  @Inject
  public DefaultEnergyMeasurement(EnergyProvider energyProvider) {
    this.energyProvider = checkNotNull(energyProvider);
  }

  /*
   * (non-Javadoc)
   * @see
   * org.meldevio.verifiercloud.worker.run.PartitionStateListener#stateChanged
   * (org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition)
   */
  @Override
  public synchronized void stateChanged(WorkerPartition partition) {

    // The order below matters: earlier partitions get their share before a new one joins, and a
    // stopped partition is dropped without a final update.
    WorkerPartitionState partitionState = partition.getCurrentState();

    switch (partitionState) {
      // Entering PROCESSING_RUN while already tracked fails the checkState with
      // IllegalStateException.
      case PROCESSING_RUN:
        // at this point the partition will consume energy, so start measuring
        // this partition
        checkState(!currentRuns.containsKey(partition));

        // update first, then changes of the runners, because energy is
        // distributed among equally in the interval -> if energy is updated
        // at the end of an interval, the end interval, at which the runner
        // was not executing anymore, must be included otherwise
        updateEnergy();

        // Starts at zero after the update, so energy drawn before this point is never credited to
        // the partition.
        currentRuns.put(partition, Energy.joule(0));
        break;
      case EXECUTION_STOPPED:
        // remove the partition from the watched list, because no more
        // energy is consumed
        currentRuns.remove(partition);
        // No update happens here, so energy since the last reading is later split among the
        // remaining partitions only.
        break;
      default:
        break;
    }
  }

  /**
   * Updates the current energy consumption of all currently running runners.
   */
  private synchronized void updateEnergy() {
    long energyValueInMilliJoule;
    try {
      energyValueInMilliJoule = this.energyProvider.getEnergyValueInMilliJoule();
    } catch (SystemEnvironmentException e) {
      // if we can not read energy data, no energy can be provided
      currentRuns.clear();
      return;
    }

    if (!currentRuns.isEmpty()) {
      // The delta is split evenly. For example, 900 mJ since the last reading with 3 running
      // partitions adds 300 mJ to each.
      long sharePerPartitionInMilliJoule =
          overflowAwareSubstraction(energyValueInMilliJoule, lastMeasurementInMilliJoule.get())
              / currentRuns.size();

      for (Entry<WorkerPartition, Energy> entry : currentRuns.entrySet()) {
        long oldEnergyInMilliJoule = entry.getValue().toMilliJoule();
        entry.setValue(Energy.milliJoule(oldEnergyInMilliJoule + sharePerPartitionInMilliJoule)); // TODO
                                                                                                // rounding
                                                                                                // error?
      }
    }

    // The reading is stored even with no runs, so a partition that starts next is charged only
    // from its own start.
    lastMeasurementInMilliJoule.set(energyValueInMilliJoule);
  }

  private long overflowAwareSubstraction(long minuend, long subtrahend) {
    if (minuend >= subtrahend) {
      return minuend - subtrahend;

    } else {
      // overflow happened
      long maxValue = 65533595L;
      // A reading below the previous one counts as a wraparound. For example, a previous reading
      // of 65533000 and a new one of 500 give 65533595 + 500 - 65533000 = 1095.
      return maxValue + minuend - subtrahend;
    }
  }

  /* (non-Javadoc)
   * @see org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement#stopEnergyMeasurement
   * (org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition)
   */
  @Override
  public synchronized Optional<Energy> stopEnergyMeasurement(WorkerPartition partition) {
    // Absent if measurement never started, was already stopped, or was dropped after a failed
    // reading.
    if (currentRuns.containsKey(partition)) {
      updateEnergy();
      // The update runs first so the partition gets its share up to this moment.
      Energy priorEnergy = currentRuns.remove(partition);
      return Optional.<Energy>fromNullable(priorEnergy);
    } else {
      return Optional.<Energy>absent();
    }
  }
}
