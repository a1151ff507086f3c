/*
 * Implements EnergyMeasurement without measuring anything: state changes are ignored, and every
 * stop request reports no energy.
 */
package org.meldevio.verifiercloud.worker.run.energy;

import com.google.common.base.Optional;

import org.meldevio.verifiercloud.transportable.units.energy.Energy;
import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;

/**
 * Null energy measurement that always returns {@code Optional.absent()}.
 *
 */
public class NullEnergyMeasurement implements EnergyMeasurement {

  @Override
  public void stateChanged(WorkerPartition partition) {
    // no energy measurement
  }

  @Override
  public Optional<Energy> stopEnergyMeasurement(WorkerPartition partition) {
    // Matches the result DefaultEnergyMeasurement gives for a partition it is not currently
    // measuring.
    return Optional.absent();
  }

}
