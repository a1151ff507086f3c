/*
 * Guice module that wires the worker process. initialize() must run before configure(). It reads
 * the "Config" file from the worker's permanent storage and hands the command-line arguments to
 * the main and then the additional configuration. It then reconfigures the logger, sets where
 * large file contents are deserialized and requires the master hostname. configure() installs the
 * two parsed configuration objects and binds each service interface to its implementation, many as
 * eager singletons. If configure ran first, those configuration fields would still be null when
 * installed.
 */
package org.meldevio.verifiercloud.worker;

import com.google.common.base.Preconditions;
import com.google.inject.name.Names;

import java.nio.file.Path;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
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
import org.meldevio.verifiercloud.global.util.disk_space.DefaultNoFreeDiskSpaceDetection;
import org.meldevio.verifiercloud.global.util.disk_space.NoFreeDiskSpaceDetection;
import org.meldevio.verifiercloud.global.util.error_trigger.DefaultErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;
import org.meldevio.verifiercloud.global.util.system.guice.OperatingSystemSpecificBindingsModule;
import org.meldevio.verifiercloud.global.util.system.guice.UserInformationProviderModule;
import org.meldevio.verifiercloud.global.util.time.DefaultTimeProvider;
import org.meldevio.verifiercloud.global.util.time.TimeProvider;
import org.meldevio.verifiercloud.transportable.filecontent.AbstractFileContent;
import org.meldevio.verifiercloud.worker.configuration.WorkerAdditionalConfiguration;
import org.meldevio.verifiercloud.worker.configuration.WorkerConfiguration;
import org.meldevio.verifiercloud.worker.files.DefaultWorkerFileStorage;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.info.DefaultMasterStateUpdate;
import org.meldevio.verifiercloud.worker.info.MasterStateUpdate;
import org.meldevio.verifiercloud.worker.info.WorkerStatisticProvider;
import org.meldevio.verifiercloud.worker.network.DefaultMasterConnection;
import org.meldevio.verifiercloud.worker.network.DefaultWorkerAPI;
import org.meldevio.verifiercloud.worker.network.MasterConnection;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;
import org.meldevio.verifiercloud.worker.network.WorkerStateChangeSender;
import org.meldevio.verifiercloud.worker.run.DelegatingWorkerModel;
import org.meldevio.verifiercloud.worker.run.Executor;
import org.meldevio.verifiercloud.worker.run.StateBasedExecutor;
import org.meldevio.verifiercloud.worker.run.WorkerModel;
import org.meldevio.verifiercloud.worker.run.WorkerStateListener;
import org.meldevio.verifiercloud.worker.run.energy.EnergyMeasurement;
import org.meldevio.verifiercloud.worker.run.energy.NullEnergyMeasurement;

public class WorkerModule extends AbstractCloudModule {

    private static final String WORKER_CONFIG_FILE = "Config";

    /**
     * Binding name for the working directory; Worker's constructor asks for the literal
     * "workingDir", which must stay equal to this value.
     */
    public static final String WORKING_DIR_ANNOTAION = "workingDir";

    /**
     * Computed once when the class loads and shared by every module instance.
     */
    private static final Path WORKING_DIR = SystemInformationUtils.getWorkingDir();

    /**
     * The path to the permanent storage of the worker with the configurations.
     */
    private final Path workerPermanentStoragePath;

    /**
     * The configuration of the worker.
     */
    private WorkerConfiguration configuration;

    private WorkerAdditionalConfiguration additionalConfiguration;

    private final CommandLineArguments commandLineArguments;

    private final InitialLogger initialLogger;

    public WorkerModule(final CommandLineArguments commandLineArguments, final Path userConfigurationpath) {
        this.commandLineArguments = Preconditions.checkNotNull(commandLineArguments);
        // The worker's storage lives one level below the user configuration path; for a base of
        // "conf" it becomes "conf/worker".
        this.workerPermanentStoragePath = Preconditions.checkNotNull(userConfigurationpath).resolve("worker");
        this.initialLogger = LoggerBuilder.createInitialLogger();
    }

    @Override
    public void initialize() throws ApplicationInitializationException {
        final PermanentStorage permanentStorage = new DefaultPermanentStorage(workerPermanentStoragePath, initialLogger);
        try {
            // Storage failures are wrapped so callers only handle
            // ApplicationInitializationException.
            permanentStorage.initialize();
        } catch (final PermanentStorageException e) {
            throw new ApplicationInitializationException(e);
        }

        try {
            ConfigurationHandler<WorkerConfiguration> confHandler = new DefaultConfigurationHandler<>(WorkerConfiguration.getDefaultConfigurationBuilder(), initialLogger);
            // Fills the main configuration handler from the stored file before any command-line
            // argument is claimed.
            permanentStorage.parseFile(WORKER_CONFIG_FILE, confHandler);

            ConfigurationHandler<WorkerAdditionalConfiguration> additionalConfHandler = new DefaultConfigurationHandler<>(WorkerAdditionalConfiguration.getDefaultBuilder(), initialLogger);

            // Each handler claims the arguments it recognises and returns the rest. The main
            // configuration picks first and the additional configuration gets only the remainder.
            CommandLineArguments remainingArguments = confHandler.claimParameters(commandLineArguments);
            remainingArguments = additionalConfHandler.claimParameters(remainingArguments);

            // Any argument neither handler claimed makes startup fail instead of being ignored.
            if (!remainingArguments.isEmpty()) {
                throw new ApplicationInitializationException("Invalid parameters.");
            }

            configuration = confHandler.getParseResult();
            additionalConfiguration = additionalConfHandler.getParseResult();

        } catch (final PermanentStorageException | InvalidOptionException e) {
            // Only the message of the storage or option error is carried into the new exception.
            throw new ApplicationInitializationException(e.getMessage());
        }
        // Reconfigures the already created initial logger with the configured standard-output
        // level and the configured error trigger command, passing Level.WARNING for that trigger.
        // Because injectInto changes that same object, everything later injected with Logger gets
        // these settings.
        LoggerBuilder.create().logToStdOut(configuration.getLogLevel()).logExceptionsToErrorTrigger(configuration.getErrorTriggerCommand(), Level.WARNING).injectInto(initialLogger);

        // Process-wide static settings: large file contents are deserialized under
        // "BigFileContentTmp" in the working directory, and the on-deserialisation representation
        // writing is switched off.
        AbstractFileContent.setDeserializationPath(WORKING_DIR.resolve("BigFileContentTmp"));
        AbstractFileContent.setWriteRepresentationOnDeserialisation(false);

        // Passes the configured master hostname to the base module's requireMasterHostname.
        requireMasterHostname(configuration.getMasterHostName());
    }

    @Override
    protected void configure() {
        install(new OperatingSystemSpecificBindingsModule());
        install(new UserInformationProviderModule());

        // the options
        install(configuration);
        // Both configuration objects are installed as modules, so they must already have been set
        // by initialize().
        install(additionalConfiguration);

        bind(Path.class).annotatedWith(Names.named(WORKING_DIR_ANNOTAION)).toInstance(WORKING_DIR);

        // Eager singleton: the Worker is created as soon as the injector is built, together with
        // the dependencies its constructor asks for.
        bind(ApplicationService.class).to(Worker.class).asEagerSingleton();

        // Bound without a scope, so each injection point gets its own handler, each with its own
        // first-exception flag.
        bind(Thread.UncaughtExceptionHandler.class).to(WorkerExceptionHandler.class);

        bind(ErrorTriggerExecutor.class).to(DefaultErrorTriggerExecutor.class);

        bind(NoFreeDiskSpaceDetection.class).to(DefaultNoFreeDiskSpaceDetection.class);

        // Eager singletons: one shared instance of each, created when the injector is built.
        bind(MasterConnection.class).to(DefaultMasterConnection.class).asEagerSingleton();
        bind(WorkerAPI.class).to(DefaultWorkerAPI.class).asEagerSingleton();
        bind(MasterStateUpdate.class).to(DefaultMasterStateUpdate.class).asEagerSingleton();

        // Also unscoped, so each injection gets a new WorkerStateChangeSender.
        bind(WorkerStateListener.class).to(WorkerStateChangeSender.class);

        bind(Executor.class).to(StateBasedExecutor.class).asEagerSingleton();

        bind(WorkerModel.class).to(DelegatingWorkerModel.class).asEagerSingleton();

        bind(WorkerFileStorage.class).to(DefaultWorkerFileStorage.class).asEagerSingleton();

        // Binds the logger instance that initialize() reconfigured, rather than creating a new
        // one.
        bind(Logger.class).toInstance(initialLogger);

        bind(ConnectionBuilder.class).to(DefaultConnectionBuilder.class);

        bind(TimeProvider.class).to(DefaultTimeProvider.class).asEagerSingleton();

        // Binds the class to itself as an eager singleton, so it is created at startup even if
        // nothing asks for it.
        bind(WorkerStatisticProvider.class).asEagerSingleton();

        // Energy measurement is bound to NullEnergyMeasurement for the worker.
        bind(EnergyMeasurement.class).to(NullEnergyMeasurement.class);
    }

}
