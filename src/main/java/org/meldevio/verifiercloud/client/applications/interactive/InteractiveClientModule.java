/*
 * Sets up dependency injection for the interactive client. initialize must run before configure:
 * it reads the stored "Config" file through a configuration handler, lets that handler claim the
 * command-line arguments, rejects any left over and keeps the parsed configuration. configure then
 * installs that configuration and binds the in-memory logger, the console shell with its bridge,
 * and one InteractiveClient serving as both application service and connection event handler.
 */
package org.meldevio.verifiercloud.client.applications.interactive;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.client.applications.ClientModule;
import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.client.interactive.ConsoleUserCommandShell;
import org.meldevio.verifiercloud.client.interactive.UserCommandShell;
import org.meldevio.verifiercloud.client.interactive.console.ConsoleBridge;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.ConnectionEventHandler;
import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.DefaultPermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.PermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.filecontent.AbstractFileContent;

public class InteractiveClientModule extends ClientModule {
    /**
     * User configuration.
     */
    private ClientConfiguration configuration;

    /**
     * Provide the command line options to the {@link DefaultConfigurationHandler} in {@link #initialize()}.
     */
    private final CommandLineArguments commandLineArguments;

    /**
     * Created once in the constructor, used while parsing in initialize and later bound as the
     * Logger for injected components, so all messages land in this one instance.
     */
    private final MemoryLogger logger;

    public InteractiveClientModule(CommandLineArguments commandLineArguments,
                          Path userConfigurationPath) throws IOException {
        super(userConfigurationPath);

        this.commandLineArguments = Preconditions.checkNotNull(commandLineArguments);
        this.logger = new MemoryLogger();
    }

    @Override
    public void initialize() throws ApplicationInitializationException {    // parse commandline arguments
        ConfigurationHandler<ClientConfiguration> handler = new DefaultConfigurationHandler<>(
                ClientConfiguration.getDefaultConfigurationBuilder(), logger);
        PermanentStorage permanentStorage = new DefaultPermanentStorage(getClientPermanentStoragePath(), logger);
        try {
            permanentStorage.initialize();
            permanentStorage.parseFile("Config", handler);
            // Arguments the handler does not recognise stay in the returned object; any leftover
            // prints the options and aborts initialization.
            CommandLineArguments remainingParameters = handler.claimParameters(commandLineArguments);
            if (!remainingParameters.isEmpty()) {
                printHelpAndThrowException();
            }
            // Reached only when every argument was claimed; if anything above throws,
            // configuration stays unset.
            configuration = handler.getParseResult();
        } catch (PermanentStorageException | InvalidOptionException e) {
            // Only the message is kept, so the cause's stack trace is not carried into the new
            // exception.
            throw new ApplicationInitializationException(e.getMessage());
        }

        // Checked after parsing, so a hostname from either the stored file or the command line
        // counts.
        requireMasterHostname(configuration.getMasterHostName());

        AbstractFileContent.setDeserializationPath(Paths.get(Constants.DEFAULT_VCLOUD_FOLDER).resolve("BigFileContentTmp"));
        AbstractFileContent.setWriteRepresentationOnDeserialisation(false);
    }

    private void printHelpAndThrowException() throws ApplicationInitializationException {
        // An unclaimed --help argument ends up here too, so the user is first pointed to the help
        // mode; the option list and the exception follow in every case.
        if (commandLineArguments.getNamedArguments().containsKey("help")) {
            System.out.println("Use '" + Modes.HELP.getOptionName() + " " + "--" + Modes.CLIENT.getOptionName() + "'.");
        }
        System.out.println("Available options for interactive client:\n" + ClientConfiguration.getOptions());
        throw new ApplicationInitializationException("Invalid parameter given.");
    }

    @Override
    public void configure() {
        // Must run after initialize, since the configuration installed as a module below is set
        // only there.
        super.configure();

        // bind user configuration
        install(configuration);

        bind(Logger.class).to(MemoryLogger.class);
        // Requests for Logger resolve to MemoryLogger, which in turn resolves to the single
        // instance created in the constructor.
        bind(MemoryLogger.class).toInstance(logger);

        // bind client interactive user shell
        bind(UserCommandShell.class).to(ConsoleUserCommandShell.class).asEagerSingleton();
        bind(UserConsole.class).to(ConsoleBridge.class);
        bind(ConsoleBridge.class).asEagerSingleton();

        // bind client
        bind(ApplicationService.class).to(InteractiveClient.class);
        // Both interfaces map to the same eagerly created singleton, so the service driving the
        // shell and the connection-loss callbacks share one InteractiveClient.
        bind(ConnectionEventHandler.class).to(InteractiveClient.class);
        bind(InteractiveClient.class).asEagerSingleton();
    }
}
