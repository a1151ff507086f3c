/*
 * Prints help text to standard output and then ends, as the application service of the help mode.
 * The constructor gets the command-line arguments that HelpModule binds under the name
 * "commandLineArguments". When those arguments report empty, start prints the general help of
 * Modes.HELP. Otherwise it prints the help text, usage line and option table of every mode whose
 * option name is among the named arguments, and then the default configuration of the mode given
 * as the value of "default-config". start calls stop itself at the end, and stop does nothing.
 */
package org.meldevio.verifiercloud.help;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.Map;

import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.VerifierCloud;
import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.StorageFileParser;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;

public class Help implements ApplicationService {

  /**
   * Printed first on every start, before either branch, and includes the default user
   * configuration folder from Constants.
   */
  private static final String BASIC_HELP_TEXT = "VerifierCloud is a server-based system for job distribution. It contains integration for CPAchecker, but can be used to execute arbitrary tasks.\n" +
      "Configuration files are saved in " + Constants.DEFAULT_USER_CONFIGURATION_FOLDER + ".";

  /**
   * Key looked up among the named arguments; its value is the mode string passed to
   * writeDefaultConfigOnStdOut.
   */
  private static final String DEFAULT_CONFIG = "default-config";

  private final CommandLineArguments commandLineArguments;

  @Inject
  public Help(
      @Named("commandLineArguments")
      CommandLineArguments commandLineArguments) {
    this.commandLineArguments = commandLineArguments;
  }

  @Override
  public void start() {
    System.out.println(BASIC_HELP_TEXT + "\n");
    if (commandLineArguments.isEmpty()) {
      System.out.println(Modes.HELP.getHelpText());
      System.out.println();
    } else {
      String programPath = SystemInformationUtils.getLocalProgramFile().getFileName().toString();
      String programStart = "java -jar " + programPath + " ";
      Map<String, String> namedArguments = commandLineArguments.getNamedArguments();
      // Goes through Modes.values() in declaration order, so help for several requested modes
      // prints in enum order, not in the order given; modes that were not named print nothing.
      for (Modes mode : Modes.values()) {
        if (namedArguments.keySet().contains(mode.getOptionName())) {
          System.out.println(mode.getHelpText());
          System.out.println();
          System.out.println("Usage of " + mode.toString() + ":");
          System.out.println(programStart + mode.getOptionName() + " " + mode.getOptions() + '\n');
          System.out.println(mode.getOptionDescription());
          System.out.println();
        }
      }
      // Checked after the mode loop, so one call can print both mode help and a default
      // configuration.
      if (namedArguments.keySet().contains(DEFAULT_CONFIG)) {
        writeDefaultConfigOnStdOut(namedArguments.get(DEFAULT_CONFIG));
      }
    }
    stop();
  }

  @Override
  public void stop() {}

  /**
   * Resolves the mode string through Modes; an unknown string, or a mode whose handler collection
   * is empty, writes an error to standard error and calls VerifierCloud.printHelpAndExit.
   */
  private void writeDefaultConfigOnStdOut(String modeString) {
    Optional<Modes> optionalMode = Modes.getProgramModeFromString(modeString);
    if (optionalMode.isPresent()) {
      // A logger is built here with builder defaults because getConfigurationHandlers requires one
      // and this class has none injected.
      Logger logger = LoggerBuilder.create().build();
      ImmutableCollection<ConfigurationHandler<?>> handlers = optionalMode.get().getConfigurationHandlers(logger);
      if (handlers.isEmpty()) {
        System.err.print("Mode " + modeString + " does not support print out of default config.\n");
        VerifierCloud.printHelpAndExit();
        // Keeps the write loop from running on the empty collection if printHelpAndExit returns.
        return;
      }
      try {
        System.out.println("Default configuration for " + optionalMode.get() + ":");
        // Handlers write to System.out in collection order; an IOException from one skips the
        // rest, and its message goes to standard output, not standard error.
        for (StorageFileParser<?> handler : handlers) {
          handler.write(System.out);
        }
      } catch (IOException e) {
        System.out.println("IO error occourred: " + e.getLocalizedMessage());
      }
    } else {
      System.err.println("Illegal mode " + modeString + ". Cannot print default config.\n");
      VerifierCloud.printHelpAndExit();
    }

  }

}
