package org.meldevio.verifiercloud;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.client.applications.benchmarking.BenchmarkClientFactory;
import org.meldevio.verifiercloud.client.applications.cpachecker.CPAcheckerClientFactory;
import org.meldevio.verifiercloud.client.applications.infoclient.InfoClientFactory;
import org.meldevio.verifiercloud.client.applications.interactive.InteractiveClientFactory;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ProgramModeFactory;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.help.HelpFactory;
import org.meldevio.verifiercloud.master.MasterFactory;
import org.meldevio.verifiercloud.worker.WorkerFactory;

/**
 * This enumeration contains the different modes in which the program can be
 * started under.
 */
public enum Modes {

  /**
   * Declaration order is both the order in which getProgramModeFromString tries the modes (the
   * first match wins) and the order in which printHelpAndExit lists them. Each factory is created
   * once, when the enum is initialized, and is shared by every use of its mode.
   */
  MASTER("master", new MasterFactory()),
  WORKER("worker", new WorkerFactory()),
  BENCHMARK("benchmark", new BenchmarkClientFactory()),
  CPACHECKER("cpachecker", new CPAcheckerClientFactory()),
  CLIENT("client", new InteractiveClientFactory()),
  INFOCLIENT("infoclient", new InfoClientFactory()),
  HELP("help", new HelpFactory());

  private final String optionName;
  private final ProgramModeFactory factory;

  Modes(String optionName, ProgramModeFactory programModeFactory) {
    this.optionName = optionName;
    // A null factory fails enum initialization with a NullPointerException, so any use of Modes
    // fails. The delegating getters below rely on the factory never being null.
    this.factory = Preconditions.checkNotNull(programModeFactory);
  }

  /**
   * Get the {@link Modes} corresponding to a String from the command line.
   * @param modeName The String from the command line.
   * @return The corresponding {@link Modes} if it is one, an absent
   * {@link Optional} otherwise.
   */
  public static Optional<Modes> getProgramModeFromString(String modeName) {
    // Names are compared without regard to case, so "Master" selects MASTER. A null modeName
    // matches nothing and yields an absent result.
    for (Modes possibleModes : Modes.values()) {
      if (possibleModes.matchesOption(modeName)) {
        return Optional.of(possibleModes);
      }
    }
    return Optional.absent();
  }


  /**
   * Get the name of the command line option for this mode.
   * @return The name of the command line option for this mode.
   */
  public String getOptionName() {
    return this.optionName;
  }

  /**
   * Get the description of the options for this mode to be printed to the
   * command line.
   * @return The description of the options for this mode.
   */
  public String getOptions() {
    return factory.getOptions();
  }

  /**
   * Get the long help text describing the mode in depth.
   * @return The long help text describing the mode in depth.
   */
  public String getHelpText() {
    return factory.getHelpText();
  }

  /**
   * Get a short description to the command line that the program can be run
   * with this mode.
   * @return A short description to the command line that the program can be
   * run with this mode.
   */
  public String getOptionDescription() {
    return factory.getOptionDescription();
  }

  /**
   * Create the Guice module needed for running this program.
   * @param commandLineArguments The command line arguments given on the
   * command line.
   * @param pathToUserConfigurations The path to the directory containing the
   * additional user configuration files.
   * @return The Guice module describing the dependencies of the program to be
   * started.
   * @throws IOException When the module factory fails with an I/O error.
   */
  public AbstractCloudModule createModule(
      CommandLineArguments commandLineArguments, Path pathToUserConfigurations
  ) throws IOException {
    return factory.createModule(commandLineArguments, pathToUserConfigurations);
  }

  /**
   * Get the {@link ConfigurationHandler}s of this mode.
   * @param loggingHandler The logger instance for this application.
   * @return The {@link ConfigurationHandler}s of this mode.
   */
  public ImmutableCollection<ConfigurationHandler<?>>
  getConfigurationHandlers(Logger loggingHandler) {
    return factory.getConfigurationHandlers(loggingHandler);
  }

  private boolean matchesOption(String option) {
    // equalsIgnoreCase returns false for null, so a null option never matches any mode.
    return getOptionName().equalsIgnoreCase(option);
  }

}
