package org.meldevio.verifiercloud.worker.run.energy;

import com.google.common.base.Optional;

import org.meldevio.verifiercloud.transportable.units.energy.Energy;
import org.meldevio.verifiercloud.worker.run.PartitionStateListener;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;

/**
 * Measures energy consumption in an asynchronous fashion. That means, at certain events in the
 * execution (namely {@link #stateChanged(WorkerPartition)}), the measurement is performed.
 *
 * Measurement of the energy consumption must be started immediately when a state change to
 * {@link WorkerPartitionState#PROCESSING_RUN} occurred. The energy must be measured until
 * {@link #stopEnergyMeasurement(WorkerPartition)} is called with the respective partition.
 *
 */
public interface EnergyMeasurement extends PartitionStateListener {

  /**
   * Stops measuring the energy consumption of the partition, and returns the energy consumed by the
   * partition since the last state change. If no energy measuring for the partition is currently
   * running, it returns {@code Optional.absent()}.
   *
   * @param partition the partition to stop energy measurement
   * @return the energy consumed by the partition since energy measurement started
   */
  public Optional<Energy> stopEnergyMeasurement(WorkerPartition partition);

}
