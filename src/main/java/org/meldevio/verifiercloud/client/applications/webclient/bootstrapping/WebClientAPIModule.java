/*
 * Loads settings and wires the Guice bindings for one web client instance. initialize must run
 * before configure: it parses the client and web client configuration files from permanent
 * storage, applies an environment override of the master port, adds stdout, file and error-trigger
 * outputs to the logger, and sets where large file contents are deserialized. configure then binds
 * storage, networking, API, model and run-state types and installs both configuration objects as
 * modules. When built from a previous API, it seeds the known-run collections from that API's run
 * states, so a reloaded app keeps them.
 */
package org.meldevio.verifiercloud.client.applications.webclient.bootstrapping;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.inject.Inject;

import org.meldevio.verifiercloud.client.applications.ClientModule;
import org.meldevio.verifiercloud.client.applications.webclient.api.DefaultWebClientAPI;
import org.meldevio.verifiercloud.client.applications.webclient.api.WebClientAPI;
import org.meldevio.verifiercloud.client.applications.webclient.exception_handling.WebAppReloader;
import org.meldevio.verifiercloud.client.applications.webclient.exception_handling.WebClientUncaughtExceptionHandler;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.DefaultGitManager;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;
import org.meldevio.verifiercloud.client.applications.webclient.info.CachingMasterInformationProvider;
import org.meldevio.verifiercloud.client.applications.webclient.info.MasterInformationProvider;
import org.meldevio.verifiercloud.client.applications.webclient.model.DefaultModelGenerator;
import org.meldevio.verifiercloud.client.applications.webclient.model.ModelGenerator;
import org.meldevio.verifiercloud.client.applications.webclient.model.run_state.DefaultRunStatesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.model.run_state.RunStates;
import org.meldevio.verifiercloud.client.applications.webclient.model.run_state.RunStatesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.CachingProgramProvider;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.EagerProgramFilesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramFilesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramProvider;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation.DefaultStartRunInformationValidator;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation.StartRunInformationValidator;
import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.client.configuration.webclient.WebClientConfiguration;
import org.meldevio.verifiercloud.client.files.BackEndWebClientFileStorage;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.files.WebClientFileStorage;
import org.meldevio.verifiercloud.client.files.hashcode_cache.CacheStorageProvider;
import org.meldevio.verifiercloud.client.files.hashcode_cache.DefaultHashCodeCache;
import org.meldevio.verifiercloud.client.files.hashcode_cache.HashCodeCache;
import org.meldevio.verifiercloud.client.files.hashcode_cache.HashCodeCacheWebClientFileStorage;
import org.meldevio.verifiercloud.client.files.in_tmp_dir.TmpDirClientFileStorage;
import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.ConnectionEventHandler;
import org.meldevio.verifiercloud.client.network.DefaultClientAPI;
import org.meldevio.verifiercloud.client.network.DefaultMasterConnection;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.results.ActiveRequests;
import org.meldevio.verifiercloud.client.run_builders.web.DefaultWebRunCollectionBuilderFactory;
import org.meldevio.verifiercloud.client.run_builders.web.WebRunCollectionBuilderFactory;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.client.run_storage.MemClientRunStorage;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.logging.InitialLogger;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.ConnectionBuilder;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.DefaultConnectionBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.DefaultPermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.PermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.error_trigger.DefaultErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.system.guice.OperatingSystemSpecificBindingsModule;
import org.meldevio.verifiercloud.transportable.filecontent.AbstractFileContent;

public class WebClientAPIModule extends ClientModule {
    /**
     * Name of the storage file holding web client settings; the general client settings come from
     * the file named "Config".
     */
    private static final String WEB_CLIENT_CONFIG_FILE = "WebClient_Config";

    /**
     * Created in the constructor, given its outputs in initialize and bound as Logger in
     * configure, so the same instance serves every stage.
     */
    private final InitialLogger logger;
    /**
     * Both configuration fields stay null until initialize succeeds; configure installs them as
     * modules and relies on that.
     */
    private ClientConfiguration configuration;
    private WebClientConfiguration webClientConfiguration;

    private final WebAppReloader webAppReloader;
    /**
     * Present only when this module rebuilds the app from an earlier API, whose run states are
     * carried over.
     */
    private final Optional<DefaultWebClientAPI> oldWebClientAPI;

    public WebClientAPIModule(Path userConfigurationPath, WebAppReloader webAppReloader) {
        super(userConfigurationPath);
        this.webAppReloader = Preconditions.checkNotNull(webAppReloader);

        oldWebClientAPI = Optional.absent();
        logger = LoggerBuilder.createInitialLogger();
    }

    /**
     * Optional.of throws NullPointerException when oldWebClientAPI is null, so this constructor
     * requires a real earlier API.
     */
    public WebClientAPIModule(Path userConfigurationPath, WebAppReloader webAppReloader, DefaultWebClientAPI oldWebClientAPI) {
        super(userConfigurationPath);
        this.webAppReloader = Preconditions.checkNotNull(webAppReloader);

        this.oldWebClientAPI = Optional.of(oldWebClientAPI);
        logger = LoggerBuilder.createInitialLogger();
    }

    @Override
    public void initialize() throws ApplicationInitializationException {
        // Each handler starts from its defaults builder and holds the values parsed into it until
        // getParseResult is called.
        ConfigurationHandler<ClientConfiguration> clientConfigHandler = new DefaultConfigurationHandler<>(ClientConfiguration.getDefaultConfigurationBuilder(), logger);
        ConfigurationHandler<WebClientConfiguration> webClientConfigHandler = new DefaultConfigurationHandler<>(
                WebClientConfiguration.getDefaultConfigurationBuilder(), logger);

        PermanentStorage permanentStorage = new DefaultPermanentStorage(getClientPermanentStoragePath(), logger);

        try {
            // Storage must be initialized before any file is parsed from it.
            permanentStorage.initialize();
            permanentStorage.parseFile("Config", clientConfigHandler);
            permanentStorage.parseFile(WEB_CLIENT_CONFIG_FILE, webClientConfigHandler);

            configuration = clientConfigHandler.getParseResult();
            webClientConfiguration = webClientConfigHandler.getParseResult();

            // The environment variable wins over the port from the config file; an invalid value
            // stops startup with ApplicationInitializationException.
            if (System.getenv().containsKey("VCLOUD_MASTER_PORT")) {
                try {
                    String masterPort = System.getenv().get("VCLOUD_MASTER_PORT");

                    logger.logf(Level.INFO, "Setting master port: %s", masterPort);

                    configuration.overriedMasterPort(masterPort);
                } catch (InvalidOptionException e) {
                    throw new ApplicationInitializationException(e);
                }
            }

            // Stdout uses the client log level; logged exceptions at WARNING or above are also
            // handed to the configured error trigger command.
            LoggerBuilder loggerBuilder = LoggerBuilder.create()
                    .logAsynchronously()
                    .logToStdOut(configuration.getLogLevel())
                    .logExceptionsToErrorTrigger(webClientConfiguration.getErrorTriggerCommand(), Level.WARNING);

            // The file output is compressed or plain depending on the web client setting; both use
            // the same path and file log level.
            if (webClientConfiguration.isLogFileCompressed()) {
                loggerBuilder.logToCompressedFile(webClientConfiguration.getFileLogPath(), webClientConfiguration.getFileLogLevel());
            } else {
                loggerBuilder.logToFile(webClientConfiguration.getFileLogPath(), webClientConfiguration.getFileLogLevel());
            }

            // Attaches the built outputs to the existing logger object, so the reference already
            // held in the field gets them.
            loggerBuilder.injectInto(logger);
        } catch (PermanentStorageException | IOException e) {
            throw new ApplicationInitializationException(e);
        }

        // we need to specify a deserialization path in order to deserialise big file contents on this client
        AbstractFileContent.setDeserializationPath(webClientConfiguration.getLocalPath().resolve("BigFileContentTmp"));
        AbstractFileContent.setWriteRepresentationOnDeserialisation(false);

        requireMasterHostname(configuration.getMasterHostName());
    }

    @Override
    public void configure() {
        install(new OperatingSystemSpecificBindingsModule());

        // WebClientFileStorage is an eager singleton and ClientFileStorage links to it, so both
        // interfaces resolve to the same HashCodeCacheWebClientFileStorage instance.
        bind(WebClientFileStorage.class).to(HashCodeCacheWebClientFileStorage.class).asEagerSingleton();

        bind(ClientFileStorage.class).to(WebClientFileStorage.class);
        // The back-end storage is a separate eager singleton kept in a temporary directory.
        bind(BackEndWebClientFileStorage.class).to(TmpDirClientFileStorage.class).asEagerSingleton();

        bind(HashCodeCache.class).to(DefaultHashCodeCache.class).asEagerSingleton();
        bind(MasterConnection.class).to(DefaultMasterConnection.class).asEagerSingleton();

        bind(ConnectionBuilder.class).to(DefaultConnectionBuilder.class);

        // The name "cacheStorage" keeps this storage apart from any other PermanentStorage
        // binding; CacheStorageProvider builds it once, at injector creation.
        bind(PermanentStorage.class).annotatedWith(Names.named("cacheStorage")).toProvider(CacheStorageProvider.class).asEagerSingleton();
        // Unscoped, so the provider computes the path on each injection of the
        // "clientCacheStoragePath" Path.
        bind(Path.class).annotatedWith(Names.named("clientCacheStoragePath")).toProvider(ClientCacheStoragePathProvider.class);
        bind(ClientAPI.class).to(DefaultClientAPI.class).asEagerSingleton();

        // Unscoped: each injection point gets a new MemClientRunStorage unless that class declares
        // its own scope.
        bind(ClientRunStorage.class).to(MemClientRunStorage.class);
        bind(ActiveRequests.class).asEagerSingleton();

        // Installing the configuration objects adds whatever bindings they define to this
        // injector.
        install(configuration);
        install(webClientConfiguration);

        // Both interfaces link to DefaultWebClientAPI, an eager singleton, so the API and the
        // connection event handler are one object; WebClientResourceConfig fetches this same
        // instance.
        bind(WebClientAPI.class).to(DefaultWebClientAPI.class);
        bind(ConnectionEventHandler.class).to(DefaultWebClientAPI.class);
        bind(DefaultWebClientAPI.class).asEagerSingleton();

        bind(ModelGenerator.class).to(DefaultModelGenerator.class);
        bind(StartRunInformationValidator.class).to(DefaultStartRunInformationValidator.class);
        bind(Thread.UncaughtExceptionHandler.class).to(WebClientUncaughtExceptionHandler.class);

        // The reloader comes from the caller rather than from Guice, so every rebuilt module binds
        // the same object.
        bind(WebAppReloader.class).toInstance(webAppReloader);
        bind(ErrorTriggerExecutor.class).to(DefaultErrorTriggerExecutor.class);

        // Eager singletons are created when the injector is built, so failures in them show up at
        // startup rather than on first use.
        bind(GitManager.class).to(DefaultGitManager.class).asEagerSingleton();

        bind(ProgramFilesProvider.class).to(EagerProgramFilesProvider.class).asEagerSingleton();
        bind(ProgramProvider.class).to(CachingProgramProvider.class);
        bind(MasterInformationProvider.class).to(CachingMasterInformationProvider.class);

        bind(RunStatesProvider.class).to(DefaultRunStatesProvider.class).asEagerSingleton();
        // RunStates is built from the "knownRuns" and "knownFinishedRuns" values bound below.
        bind(RunStates.class).asEagerSingleton();
        Map<UUID, String> knownRuns;
        Set<UUID> knownFinishedRuns;
        // For a rebuild the old API's run states are read during configure; a fresh start binds
        // empty immutable collections.
        if (oldWebClientAPI.isPresent()) {
            RunStates oldRunStates = oldWebClientAPI.get().getRunStates();
            knownRuns = oldRunStates.getKnownRuns();
            knownFinishedRuns = oldRunStates.getKnownFinishedRuns();
        } else {
            knownRuns = ImmutableMap.of();
            knownFinishedRuns = ImmutableSet.of();
        }

        // this bindings ensure that the state of the previous web client app will be preserved even if the current
        // app is build due to a reload
        bind(new TypeLiteral<Map<UUID, String>>(){}).annotatedWith(Names.named("knownRuns")).toInstance(knownRuns);
        // toInstance binds exactly the collection objects obtained above; this code makes no copy
        // of them.
        bind(new TypeLiteral<Set<UUID>>(){}).annotatedWith(Names.named("knownFinishedRuns")).toInstance(knownFinishedRuns);

        bind(WebRunCollectionBuilderFactory.class).to(DefaultWebRunCollectionBuilderFactory.class);

        // The logger configured in initialize, shared with every class that injects Logger.
        bind(Logger.class).toInstance(logger);
    }

    /**
     * Derives the hash cache directory from the "local-path" binding; for example, local-path
     * /data/vc gives /data/vc/hashCache.
     */
    private static class ClientCacheStoragePathProvider implements Provider<Path> {
        private final Path localPath;

        @Inject
        public ClientCacheStoragePathProvider(@Named("local-path") Path localPath) {
            this.localPath = Preconditions.checkNotNull(localPath);
        }

        @Override
        public Path get() {
            return localPath.resolve("hashCache");
        }
    }
}
