/*
 * Guice module for the info-client mode. The constructor creates an initial logger, and initialize
 * must run before configure. initialize reads the stored client and info-client configuration
 * files, lets both handlers claim the command-line arguments and rejects any leftovers, then
 * applies the configured log level. configure installs the two parsed configurations, binds the
 * logger and makes InfoClient an eager singleton serving as both the application service and the
 * connection-event handler. If configure runs without initialize, it installs null configurations.
 */
package org.meldevio.verifiercloud.client.applications.infoclient;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.client.applications.ClientModule;
import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.client.configuration.infoclient.InfoClientConfiguration;
import org.meldevio.verifiercloud.client.network.ConnectionEventHandler;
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

public class InfoClientModule extends ClientModule {

    private static final String INFO_CLIENT_CONFIG_FILE = "InfoClient_Config";

    private ClientConfiguration clientConfiguration;
    private InfoClientConfiguration infoClientConfiguration;

    private final CommandLineArguments commandLineArguments;

    /**
     * This single logger instance is created here, reconfigured in initialize and bound in
     * configure, so injected objects get the reconfigured logger.
     */
    private InitialLogger logger;

    public InfoClientModule(final CommandLineArguments commandLineArguments,
          final Path userConfigurationPath) throws IOException {
        super(userConfigurationPath);

        this.commandLineArguments = checkNotNull(commandLineArguments);

        logger = LoggerBuilder.createInitialLogger();
    }

    @Override
    public void initialize() throws ApplicationInitializationException {
        final PermanentStorage permanentStorage =
                new DefaultPermanentStorage(getClientPermanentStoragePath(), logger);

        try {
            permanentStorage.initialize();

            ConfigurationHandler<ClientConfiguration> clientConfHandler
                = new DefaultConfigurationHandler<>(
                    ClientConfiguration.getDefaultConfigurationBuilder(),
                    logger);
            ConfigurationHandler<InfoClientConfiguration> infoClientConfHandler
                = new DefaultConfigurationHandler<>(
                        InfoClientConfiguration.getDefaultConfigurationBuilder(),
                    logger);

            // first parse configurations ...
            permanentStorage.parseFile("Config", clientConfHandler);
            // The shared client file "Config" is parsed first, then the mode-specific file, each
            // into its own handler.
            permanentStorage.parseFile(INFO_CLIENT_CONFIG_FILE, infoClientConfHandler);

            // ... then parse given command line arguments
            CommandLineArguments remainingArguments;
            // Arguments pass through the client handler first; the info-client handler only sees
            // what that handler did not claim.
            remainingArguments = clientConfHandler.claimParameters(this.commandLineArguments);
            remainingArguments = infoClientConfHandler.claimParameters(remainingArguments);

            // Any argument that neither handler claims leads to the help text and an exception; a
            // leftover "help" only adds a hint pointing to the help mode.
            if (!remainingArguments.isEmpty()) {
                // invalid options given -> print help and exit
                printHelpAndThrowException();

            }

            this.clientConfiguration = clientConfHandler.getParseResult();
            this.infoClientConfiguration = infoClientConfHandler.getParseResult();

            // The configured level applies only from here on; earlier messages use the initial
            // logger's setup.
            LoggerBuilder.create().logToStdError(this.clientConfiguration.getLogLevel()).injectInto(logger);
        } catch (PermanentStorageException | InvalidOptionException e) {
            // Both parse failures are reduced to their message inside the single exception type
            // that initialize declares.
            throw new ApplicationInitializationException(e.getMessage());
        }

        // Runs outside the try block, after the configuration has been parsed successfully, so a
        // master host name is required only once parsing is done.
        requireMasterHostname(this.clientConfiguration.getMasterHostName());

    }

    /**
     * Always ends with ApplicationInitializationException after printing the option summary.
     */
    private void printHelpAndThrowException() throws ApplicationInitializationException {
        if (this.commandLineArguments.getNamedArguments().containsKey("help")) {
            System.out.println(
                    "Use '" + Modes.HELP.getOptionName() + " "
                    + "--" + Modes.INFOCLIENT.getOptionName()
                    + "'.");
        }

        System.out.println("Available options for InfoClient:\n"
              + ClientConfiguration.getOptions()
              + InfoClientConfiguration.getOptions());

        throw new ApplicationInitializationException("Invalid parameter given.");
    }

    @Override
    public void configure() {
        super.configure();

        install(this.clientConfiguration);
        install(this.infoClientConfiguration);
        bind(Logger.class).toInstance(this.logger);

        // Both interfaces link to InfoClient, which the eager singleton binding makes a single
        // instance, so connection-loss events reach the same client that runs.
        bind(ApplicationService.class).to(InfoClient.class);
        bind(ConnectionEventHandler.class).to(InfoClient.class);
        bind(InfoClient.class).asEagerSingleton();
    }
}
