/*
 * Guice module for the CPAchecker client. initialize() must run before configure(), since it fills
 * the two configuration fields that configure() installs and that are null until then.
 * initialize() reads the stored configuration files and lets both handlers claim command line
 * arguments. It rejects leftover named arguments and then sets up logging and the deserialisation
 * path. configure() binds CPAcheckerClient as one eager singleton that also serves as
 * ApplicationService and ConnectionEventHandler.
 */
package org.meldevio.verifiercloud.client.applications.cpachecker;

import com.google.common.base.Preconditions;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.client.applications.ClientModule;
import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.client.configuration.cpachecker.CPAcheckerConfiguration;
import org.meldevio.verifiercloud.client.network.ConnectionEventHandler;
import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.logging.InitialLogger;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.DefaultPermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.PermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.filecontent.AbstractFileContent;

public class CPAcheckerClientModule extends ClientModule {

  /**
   * Name under which the positional command line arguments are bound as a List<String>.
   */
  public static final String COMMAND = "command";

  /**
   * Stored file holding CPAchecker options, parsed after the general "Config" file.
   */
  private static final String CPACHECKER_CONFIG_FILE = "CPAchecker.config";

  private ClientConfiguration clientConfiguration;
  private CPAcheckerConfiguration cpaConfiguration;

  private final CommandLineArguments commandLineArguments;
  /**
   * Created up front so initialize() can log before the level is known. The same instance is later
   * configured by injectInto and bound as Logger.
   */
  private final InitialLogger logger;

  public CPAcheckerClientModule(CommandLineArguments commandLineArguments,
      Path userConfigurationPath) {
    super(userConfigurationPath);
    this.commandLineArguments = Preconditions.checkNotNull(commandLineArguments);
    this.logger = LoggerBuilder.createInitialLogger();
  }

  @Override
  public void initialize() throws ApplicationInitializationException {
    PermanentStorage permanentStorage =
        new DefaultPermanentStorage(getClientPermanentStoragePath(), logger);

    try {
      // Storage is initialised before any file is parsed from it.
      permanentStorage.initialize();

      ConfigurationHandler<ClientConfiguration> clientConfHandler =
          new DefaultConfigurationHandler<>(
              ClientConfiguration.getDefaultConfigurationBuilder(),
              logger);
      permanentStorage.parseFile("Config", clientConfHandler);

      ConfigurationHandler<CPAcheckerConfiguration> cpaCheckerConfHandler =
          new DefaultConfigurationHandler<>(
              CPAcheckerConfiguration.getDefaultConfigurationBuilder(),
              logger);
      permanentStorage.parseFile(CPACHECKER_CONFIG_FILE, cpaCheckerConfHandler);

      // Each handler takes the parameters it recognises and returns the rest, so the client
      // handler gets the first pick.
      CommandLineArguments remainingParameters = commandLineArguments;
      remainingParameters = clientConfHandler.claimParameters(remainingParameters);
      remainingParameters = cpaCheckerConfHandler.claimParameters(remainingParameters);

      // Only named leftovers are rejected; positional arguments pass through to the COMMAND
      // binding.
      if (!remainingParameters.getNamedArguments().isEmpty()) {
        // Always throws, so the configuration fields stay unset on this path.
        printHelpAndThrowException();
      }

      this.clientConfiguration = clientConfHandler.getParseResult();
      this.cpaConfiguration = cpaCheckerConfHandler.getParseResult();

    } catch (PermanentStorageException | InvalidOptionException e) {
      // Only the message of the cause is kept.
      throw new ApplicationInitializationException(e.getMessage());
    }

    // Runs after parsing, because the log level comes from the parsed client configuration.
    LoggerBuilder.create()
      .logToStdOut(clientConfiguration.getLogLevel())
      .injectInto(logger);

    requireMasterHostname(clientConfiguration.getMasterHostName());

    // These are static setters, so they apply to every file content deserialised in this process,
    // not just this module's.
    Path resolvedPath = Paths.get(Constants.DEFAULT_VCLOUD_FOLDER)
        .resolve("BigFileContentTmp");
    AbstractFileContent.setDeserializationPath(resolvedPath);
    AbstractFileContent.setWriteRepresentationOnDeserialisation(false);
  }

  private void printHelpAndThrowException() throws ApplicationInitializationException {
    // With --help, a hint to the help mode is printed first; the option list and the exception
    // follow regardless.
    if (commandLineArguments.getNamedArguments().containsKey("help")) {
      System.out.println("Use '" + Modes.HELP.getOptionName() + " "
          + "--" + Modes.CPACHECKER.getOptionName() + "'.");
    }
    System.out.println("Available options for CPAchecker client:\n"
        + ClientConfiguration.getOptions()
        + CPAcheckerConfiguration.getOptions());
    throw new ApplicationInitializationException("Invalid parameter given.");
  }

  @Override
  public void configure() {
    super.configure();

    install(clientConfiguration);
    install(cpaConfiguration);

    bind(new TypeLiteral<List<String>>(){})
        .annotatedWith(Names.named(COMMAND))
        .toInstance(commandLineArguments.getPositionalArguments());

    // Both interfaces link to CPAcheckerClient, and the singleton binding below makes them resolve
    // to one shared instance. That instance is created when the injector is built.
    bind(ApplicationService.class).to(CPAcheckerClient.class);
    bind(ConnectionEventHandler.class).to(CPAcheckerClient.class);

    bind(CPAcheckerClient.class).asEagerSingleton();
    bind(Logger.class).toInstance(logger);
  }

}
