/*
 * Reads a cumulative CPU energy counter in millijoules by running an external program and parsing
 * its output as a long. The program is registered as a required dependency when the provider is
 * constructed. Each read starts a fresh process.
 */
package org.meldevio.verifiercloud.global.util.system;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.processes.ProcessExecutionException;
import org.meldevio.verifiercloud.global.processes.ProcessExecutor;
import org.meldevio.verifiercloud.global.util.dependencies.SoftwareDependencyRegistry;

/**
 * Class that allows to read energy data of processors.
 */
public class EnergyProvider {
  private static final String READ_INTEL_CPIU_PROGRAM = "/usr/bin/read-intel-cpu";

  private Logger logger;

  @Inject
  public EnergyProvider(SoftwareDependencyRegistry dependencies, Logger logger) {
    // Declares the external program to the dependency registry before any read is attempted.
    dependencies.requireProgram(READ_INTEL_CPIU_PROGRAM);

    this.logger = Preconditions.checkNotNull(logger);
  }

  /**
   * Returns the energy consumed by the CPU, measured in milli joule.
   * @return a long value of the energy usage.
   */
  public long getEnergyValueInMilliJoule() throws SystemEnvironmentException {
    // A new executor is created per call, so successive reads share no process state.
    ProcessExecutor processExecutor = new ProcessExecutor(logger);

    try {
      String milliJouleString = processExecutor.executeProcess(
          READ_INTEL_CPIU_PROGRAM + " energy-cpu");

      try {
        // Long.parseLong accepts only an optional sign followed by digits, so any other text in
        // the returned string leads to the format error below.
        return Long.parseLong(milliJouleString);
      } catch (NumberFormatException nfe) {
        throw new SystemEnvironmentException("Unknown output format of read-intel-cpu.");
      }
    } catch (ProcessExecutionException e) {
      // A failed process run is mapped to the same checked exception type as a bad output format.
      throw new SystemEnvironmentException("Unable to determine energy usage.");
    }
  }
}
