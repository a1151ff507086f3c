package org.meldevio.verifiercloud.global.application;

import com.google.common.collect.ImmutableCollection;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;

/**
 * Describes one program mode. It supplies the usage and help text, the Guice module that wires the
 * mode together, and the configuration handlers to register. createModule receives the arguments
 * first and the working folder second.
 */
public interface ProgramModeFactory {

  /**
   * Get the options, that are supported by the program mode in
   * a short representation, that can be displayed as command
   * line usage.
   *
   * @return The options as short string
   */
  String getOptions();

  /**
   * Get the help text, that is specific to the program mode.
   *
   * @return The help text describing how to start the program
   */
  String getHelpText();

  /**
   * Get the description of the program mode, i.e. what it does.
   *
   * @return A short description of the program, which can be used for example on the website
   */
  String getOptionDescription();

  /**
   * Get the Guice module which registers all classes that are necessary for the given
   * program mode.
   *
   * @param localWorkingFolder
   *          The working folder, where it should store local files
   * @param arguments
   *          The command line arguments
   *
   * @return The Guice module initialized with the given parameters
   *
   * @throws IOException
   */
  AbstractCloudModule createModule(CommandLineArguments arguments, Path localWorkingFolder) throws IOException;

  /**
   * Return the configuration handlers, that should be registered with
   * the configuration handling mechanism.
   *
   * @param logger The logger
   *
   * @return Some configuration handlers
   */
  ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(Logger logger);
}
