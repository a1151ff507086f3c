package org.meldevio.verifiercloud;

import com.google.common.base.Optional;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.DefaultCommandLineArguments;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.dependencies.SoftwareDependencyCheck;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;

/**
 * This is the main class of this application. It checks software requirements
 * and takes care for the creation of the program after checking the
 * parameters from the command line.
 */
public class VerifierCloud {
  /**
   * The starting point if this program. When started, this method first checks
   * if a mode was given as first command line parameter, and stops the
   * program with a help message otherwise. In the next step, the module for
   * the mode is created and initialized. If the required software is
   * available, the program is started afterwards.
   * @param args The command line arguments given by the user.
   * @throws IOException If creating the module fails with an I/O error.
   */
  public static void main(String[] args) throws IOException {
    // A fixed default locale makes locale-sensitive formatting and case conversion give the same
    // result on every host.
    Locale.setDefault(new Locale("en"));

    // printHelpAndExit does not return, so args[0] is read only when at least one argument exists.
    if (args.length == 0) {
      printHelpAndExit();
    }

    String givenMode = args[0];
    Optional<Modes> possibleMode = Modes.getProgramModeFromString(givenMode);

    // printHelpAndExit ends the process through System.exit, so possibleMode.get() below is
    // reached only when a mode matched.
    if (!possibleMode.isPresent()) {
      printHelpAndExit();
    }

    CommandLineArguments commandLineArguments = getCommandLineArguments(args);

    Path config = getUserConfigurationPath();
    AbstractCloudModule module =
        possibleMode.get().createModule(commandLineArguments, config);

    // The injector is built only from a module whose initialize call succeeded. On failure the
    // process exits with status 1.
    try {
      module.initialize();
    }catch (ApplicationInitializationException e) {
      System.err.println("Failed to initialize program: " + e.getMessage());
      System.exit(1);
    }

    Injector appInjector = Guice.createInjector(module);

    // The check has already logged each missing program. Returning here ends main without starting
    // the application service.
    if (!areSoftwareDependenciesMet(appInjector)) {
      return;
    }

    ApplicationService appService =
        appInjector.getInstance(ApplicationService.class);
    appService.start();
  }

  /**
   * Get the path to the user configuration folder. This will be either the
   * place where the enviroment variable 'VCLOUD_CONFIG' directs or the default
   * user folder.
   * @return The path to the user configuration folder.
   */
  public static Path getUserConfigurationPath() {
    // Stays null only on a path where printHelpAndExit would return, and it never does.
    Path result = null;
    // If the variable is unset, the default folder is used. If it is set but cannot be converted
    // to a path, the help text is printed and the process exits.
    String configEnvVariable = System.getenv("VCLOUD_CONFIG");
    if (configEnvVariable == null) {
      result = Constants.DEFAULT_USER_CONFIGURATION_FOLDER;
    }else {
      try {
        result = Paths.get(configEnvVariable);
      }catch (InvalidPathException e) {
        System.err.println(
            "Invalid configuration path given by enviroment variable " +
                "VCLOUD_CONFIG"
        );
        printHelpAndExit();
      }
    }

    return result;
  }

  /**
   * Check if every needed software is available on the system. Log an error
   * message when anything is missing.
   * @param appInjector The Guice {@link Injector} to use.
   * @return True if all needed programs are available, false otherwise.
   */
  private static boolean areSoftwareDependenciesMet(Injector appInjector) {
    SoftwareDependencyCheck softwareDependencyCheck =
        appInjector.getInstance(SoftwareDependencyCheck.class);
    Collection<String> missingPrograms =
        softwareDependencyCheck.determineMissingPrograms();

    if (!missingPrograms.isEmpty()) {
      Logger logger = appInjector.getInstance(Logger.class);
      for (String missingProgram : missingPrograms) {
        logger.logf(Level.SEVERE,
            "Required program %s is missing.", missingProgram);
      }
    }

    // An empty collection means every required program is present.
    return missingPrograms.isEmpty();
  }

  /**
   * Get the {@link CommandLineArguments} for a given array of Strings from
   * the command line.
   * @param args The arguments gotten from the command line. The first element
   * is assumed to be the mode and thus ignored.
   * @return The {@link CommandLineArguments} according to the given Strings.
   */
  private static CommandLineArguments getCommandLineArguments(String[] args) {
    Map<String, String> namedArguments = Maps.newHashMap();
    List<String> positionalArguments = Lists.newLinkedList();

    UnmodifiableIterator<String> parameterIt = Iterators.forArray(args);

    // The first argument is the mode, already consumed by main.
    if (parameterIt.hasNext()) {
      // ignore first argument;
      parameterIt.next();
    }
    // Holds a "--key" still waiting for its value. A key followed by another key, by "--", or by
    // the end of the arguments becomes a flag with the value "true". For example, "master --debug
    // --port 80 -- a --b" gives debug=true, port=80 and the positional arguments [a, --b].
    Optional<String> lastArgumentKey = Optional.absent();
    boolean positionalArgumentsStarted = false;

    while (parameterIt.hasNext()) {
      // Tokens are trimmed, so " -- " also counts as the separator.
      String next = parameterIt.next().trim();

      // After a bare "--", every later token is positional, even one that starts with "--". The
      // first "--" ends named parsing; a later "--" is handled here again and only sets the same
      // state.
      if (next.equals("--")) {
        positionalArgumentsStarted = true;
        if (lastArgumentKey.isPresent()) {
          namedArguments.put(lastArgumentKey.get(), "true");
          lastArgumentKey = Optional.absent();
        }
        continue;
      }

      if (positionalArgumentsStarted) {
        positionalArguments.add(next);
        continue;
      }

      if (next.startsWith("--")) {
        if (lastArgumentKey.isPresent()) {
          namedArguments.put(lastArgumentKey.get(), "true");
        }

        // The regex "--" matches literally, and its first occurrence is the prefix, so "--a--b"
        // gives the key "a--b". If a key is repeated, the later value replaces the earlier one in
        // the map.
        String currentArgumentKey = next.replaceFirst("--", "");
        lastArgumentKey = Optional.of(currentArgumentKey);
        continue;
      }

      if (lastArgumentKey.isPresent()) {
        String value = next;
        namedArguments.put(lastArgumentKey.get(), value);
        lastArgumentKey = Optional.absent();
        continue;
      }

      // A bare token before "--" with no pending key, as in "master foo", prints the help and ends
      // the process.
      printHelpAndExit();
    }

    if (lastArgumentKey.isPresent()) {
      namedArguments.put(lastArgumentKey.get(), "true");
    }

    return new DefaultCommandLineArguments(namedArguments, positionalArguments);
  }

  /**
   * Print a short description of the program and its modes to the command
   * line, and exit afterwards.
   */
  public static void printHelpAndExit() {
    String programPath =
        SystemInformationUtils.getLocalProgramFile().getFileName().toString();
    String programStart =  "java -jar " + programPath + " ";

    System.out.println("Start programm with: " + programStart + " <mode> <options>\n");
    System.out.println("Available MODES:\n");

    for (Modes mode : Modes.values()) {
      // Modes are printed in their declaration order.
      System.out.println(mode.getOptionName() + " " + mode.getOptions() + '\n');
    }

    System.exit(0);
  }
}
