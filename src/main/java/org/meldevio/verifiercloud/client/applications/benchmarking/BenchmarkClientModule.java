/*
 * Builds the benchmarking client's configuration and its dependency bindings. The constructor
 * keeps the command-line arguments and creates an initial logger. initialize reads two
 * configuration files from the client's permanent storage and lets each configuration handler
 * claim its command-line options, failing if any are left over. It then reconfigures the logger,
 * requires a master hostname and sets where large file contents are deserialized. configure
 * installs the two configurations that initialize stores, so it relies on initialize having run
 * first.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.client.applications.ClientModule;
import org.meldevio.verifiercloud.client.configuration.benchmark.BenchmarkClientConfiguration;
import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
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

public class BenchmarkClientModule extends ClientModule {

  /**
   * Storage file for benchmark-specific settings; it is parsed after the general "Config" file.
   */
  private static final String BENCHMARK_CLIENT_CONFIG_FILE = "BenchmarkClient_Config";

  private final CommandLineArguments commandLineArguments;
  /**
   * Set only by initialize, so it is null until initialize completes without error.
   */
  private ClientConfiguration configuration;
  private BenchmarkClientConfiguration bechmarkConfiguration;

  /**
   * Created in the constructor, before any configuration exists; initialize later injects the
   * stdout settings into this same instance, and configure binds that instance as the Logger.
   */
  private final InitialLogger logger;

  /**
   * @param commandLineArguments the command line arguments.
   * @param userConfigurationPath the default path for user configuration files.
   * @throws IOException
   */
  public BenchmarkClientModule(CommandLineArguments commandLineArguments, Path userConfigurationPath)
      throws IOException {
    super(userConfigurationPath);
    this.commandLineArguments = Preconditions.checkNotNull(commandLineArguments);

    logger = LoggerBuilder.createInitialLogger();
  }

  @Override
  public void initialize() throws ApplicationInitializationException {

    // Handler for the general client options, shared with other client applications through
    // ClientConfiguration.
    ConfigurationHandler<ClientConfiguration> clientConfigHandler =
        new DefaultConfigurationHandler<>(
            ClientConfiguration.getDefaultConfigurationBuilder(),
            this.logger
        );

    @SuppressWarnings("unchecked")
    ConfigurationHandler<BenchmarkClientConfiguration> benchmarkClientConfigHandler =
     new DefaultConfigurationHandler<>(
         BenchmarkClientConfiguration.getDefaultConfigurationBuilder(),
         this.logger
     );

    // Storage is rooted at the client's permanent storage path from the superclass.
    PermanentStorage permanentStorage =
        new DefaultPermanentStorage(
            this.getClientPermanentStoragePath(),
            this.logger
        );

    try {
      permanentStorage.initialize();
      permanentStorage.parseFile("Config", clientConfigHandler);
      permanentStorage.parseFile(BENCHMARK_CLIENT_CONFIG_FILE, benchmarkClientConfigHandler);

      // create a temporary cmd arguments to validate the amount of provided arguments.
      CommandLineArguments remainingParameters =
          clientConfigHandler.claimParameters(
              this.commandLineArguments
          );
      // Claiming is chained: the benchmark handler only sees arguments the client handler left,
      // and anything left after both is unknown to either, for example a misspelled option.
      remainingParameters = benchmarkClientConfigHandler.claimParameters(remainingParameters);
      if (!remainingParameters.isEmpty()) {
        // This always throws, so neither configuration field is assigned when unknown arguments
        // remain.
        this.printHelpAndThrowException();
      }

      // Parse results are read only after every argument has been claimed, because the claimed
      // options can change the values a handler returns.
      this.configuration = clientConfigHandler.getParseResult();
      this.bechmarkConfiguration = benchmarkClientConfigHandler.getParseResult();

      // build the logger now...
      LoggerBuilder.create().logToStdOut(configuration.getLogLevel()).injectInto(logger);

    } catch (PermanentStorageException | InvalidOptionException e) {
      // Storage and option errors become the application's initialization exception; only the
      // message is carried over, not the cause.
      throw new ApplicationInitializationException(e.getMessage());
    }

    // check the required arguments
    requireMasterHostname(this.configuration.getMasterHostName());

    // init big file content class
    AbstractFileContent.setDeserializationPath(Paths.get(
        Constants.DEFAULT_VCLOUD_FOLDER
    ).resolve("BigFileContentTmp")
    );
    // Both settings on AbstractFileContent are static, so they apply to every user of that class
    // in this JVM, not just to this module.
    AbstractFileContent.setWriteRepresentationOnDeserialisation(false);
  }

  /**
   * Prints the available options and throws an exception.
   * @throws ApplicationInitializationException exception thrown in any case.
   */
  private void printHelpAndThrowException() throws ApplicationInitializationException {

    // When the user asked for help, point them to the help mode for the benchmark client before
    // listing the options.
    if (this.commandLineArguments.getNamedArguments().containsKey("help")) {
      System.out.println(
          "Use '"
              + Modes.HELP.getOptionName()
              + " "
              + "--"
              + Modes.BENCHMARK.getOptionName()
              + "'."
      );
    }
    // Lists the general client options followed by the benchmark-specific ones.
    System.out.println("Available options for benchmerk client:\n"
        +  ClientConfiguration.getOptions() + BenchmarkClientConfiguration.getOptions());
    // Reached whether or not help was requested, so the caller always sees a failure.
    throw new ApplicationInitializationException("Invalid parameter given.");
  }

  @Override
  public void configure() {
    // The superclass bindings are set up first; this module then adds its two parsed
    // configurations.
    super.configure();
    install(this.configuration);
    install(this.bechmarkConfiguration);

    // ApplicationService and ConnectionEventHandler both resolve to BenchmarkClient, and because
    // BenchmarkClient is an eager singleton, both receive the same instance, created when the
    // injector is built.
    bind(ApplicationService.class).to(BenchmarkClient.class);
    bind(ConnectionEventHandler.class).to(BenchmarkClient.class);
    bind(BenchmarkClient.class).asEagerSingleton();
    bind(Logger.class).toInstance(logger);
  }
}
