/*
 * Builds the master's Guice setup in two phases. The constructor creates an initial logger and a
 * permanent storage in the "master" directory under the user configuration path. initialize then
 * loads the master configuration and the worker start information from that storage. It lets both
 * claim command-line parameters, reconfigures logging and sets where big file contents are
 * deserialized. configure turns the loaded configuration and worker hosts into bindings, so it
 * relies on initialize having run first.
 */
package org.meldevio.verifiercloud.master;

import com.google.common.base.Preconditions;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ExecuteErrorTriggerUncaughtExceptionHandler;
import org.meldevio.verifiercloud.global.application.StopAppAndExecuteErrorTriggerUncaughtExceptionHandler;
import org.meldevio.verifiercloud.global.logging.InitialLogger;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.DefaultPermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.PermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.statistics.DefaultStatisticsCollector;
import org.meldevio.verifiercloud.global.statistics.StatisticsCollector;
import org.meldevio.verifiercloud.global.util.error_trigger.DefaultErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.system.guice.OperatingSystemSpecificBindingsModule;
import org.meldevio.verifiercloud.master.clientside.ClientHandler;
import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.DefaultClientHandler;
import org.meldevio.verifiercloud.master.clientside.DefaultClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.results.InMemoryRunResultManagement;
import org.meldevio.verifiercloud.master.clientside.results.NullRunResultStorage;
import org.meldevio.verifiercloud.master.clientside.results.RunResultManagement;
import org.meldevio.verifiercloud.master.clientside.results.RunResultStorage;
import org.meldevio.verifiercloud.master.clientside.results.ZipRunResultStorage;
import org.meldevio.verifiercloud.master.configuration.MasterConfiguration;
import org.meldevio.verifiercloud.master.configuration.workers.WorkerInformationHandler;
import org.meldevio.verifiercloud.master.files.ConcurrentBufferingCachingMasterFileStorage;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.master.info.DefaultMasterInformationProvider;
import org.meldevio.verifiercloud.master.info.MasterInformationProvider;
import org.meldevio.verifiercloud.master.scheduler.DefaultScheduler;
import org.meldevio.verifiercloud.master.scheduler.Scheduler;
import org.meldevio.verifiercloud.master.workerside.DefaultWorkerPool;
import org.meldevio.verifiercloud.master.workerside.DefaultWorkerToMasterAPI;
import org.meldevio.verifiercloud.master.workerside.WorkerPool;
import org.meldevio.verifiercloud.master.workerside.WorkerPoolListener;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.DefaultWorkerDispatcher;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.DefaultWorkerStarter;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.WorkerDispatcher;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.WorkerStarter;
import org.meldevio.verifiercloud.transportable.filecontent.AbstractFileContent;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public class MasterModule extends AbstractCloudModule {

  /**
   * Names of the two files parsed from the master permanent storage during initialize: one for the
   * master configuration and one for the worker start information.
   */
  private static final String MASTER_CONFIG_FILE = "Config";
  private static final String WORKER_INFORMATION_FILENAME = "WorkerInformation";

  /**
   * Stays null until initialize parses the worker information file; configure binds it as the
   * collection named "workerHosts".
   */
  private Collection<WorkerStartInformation> workerHosts;
  private CommandLineArguments commandLineArguments;
  /**
   * Created once in the constructor. The permanent storage, the configuration handler and the
   * Logger binding all receive this same object.
   */
  private final InitialLogger logger;
  private PermanentStorage permanentStorage;
  /**
   * Null until initialize; configure installs it as a module and reads its flags to choose
   * bindings.
   */
  private MasterConfiguration configuration;


  public MasterModule(CommandLineArguments commandLineArguments,
                      Path userConfigurationPath)  {
    this.commandLineArguments = Preconditions.checkNotNull(commandLineArguments);
    this.logger = LoggerBuilder.createInitialLogger();

    // The storage lives one level below the user configuration path; for example, /home/u/.cfg
    // becomes /home/u/.cfg/master.
    Path masterPermanentStoragePath = userConfigurationPath.resolve("master");
    this.permanentStorage = new DefaultPermanentStorage(masterPermanentStoragePath, logger);
  }

  @Override
  public void initialize() throws ApplicationInitializationException {
    try {
      // The storage must be initialized before any file can be parsed from it; its failure
      // surfaces as an ApplicationInitializationException.
      permanentStorage.initialize();
    } catch (PermanentStorageException e) {
      throw new ApplicationInitializationException(e);
    }

    try {
      // Both files are parsed first and the handlers claim parameters next. Parse results are read
      // only at the end, after each handler has seen both its file and the command line.
      ConfigurationHandler<MasterConfiguration> confHandler = new DefaultConfigurationHandler<>(MasterConfiguration.getDefaultConfigurationBuilder(), logger);
      permanentStorage.parseFile(MASTER_CONFIG_FILE, confHandler);
      WorkerInformationHandler workerInfoHandler = new WorkerInformationHandler();
      permanentStorage.parseFile(WORKER_INFORMATION_FILENAME, workerInfoHandler);

      // The arguments pass through both handlers in turn, and each returns what it did not claim.
      // Anything still left after the second handler stops startup with a message listing those
      // parameters.
      CommandLineArguments remainingArguments = confHandler.claimParameters(commandLineArguments);
      remainingArguments = workerInfoHandler.claimParameters(remainingArguments);
      if (!remainingArguments.isEmpty()) {
        throw new ApplicationInitializationException("Can not handle the following parameters:" + remainingArguments);
      }

      configuration = confHandler.getParseResult();
      workerHosts = workerInfoHandler.getParseResult();
    } catch (PermanentStorageException | InvalidOptionException e) {
      throw new ApplicationInitializationException(e);
    }

    try {
      // Builds asynchronous logging to standard output at the configured level. Exceptions are
      // also reported to the configured error-trigger command at level WARNING.
      LoggerBuilder loggerBuilder = LoggerBuilder.create()
          .logAsynchronously()
          .logToStdOut(configuration.getLogLevel()).logExceptionsToErrorTrigger(configuration.getErrorTriggerCommand(), Level.WARNING);
      // The file log goes to the same configured path and level either way; only compression
      // depends on the configuration.
      if (configuration.isLogFileCompressed())
        loggerBuilder.logToCompressedFile(configuration.getFileLogPath(), configuration.getFileLogLevel());
      else
        loggerBuilder.logToFile(configuration.getFileLogPath(), configuration.getFileLogLevel());
      // The built setup is applied to the existing initial logger rather than to a new one. The
      // object already held by the permanent storage, and later bound as Logger, is therefore the
      // one reconfigured here.
      loggerBuilder.injectInto(logger);
    } catch (IOException e) {
      throw new ApplicationInitializationException(e);
    }

    // These are static settings on AbstractFileContent, so they apply to the whole process, not
    // just to objects created through this module.
    AbstractFileContent.setDeserializationPath(configuration.getLocalPath().resolve("BigFileContentTmp"));
    AbstractFileContent.setWriteRepresentationOnDeserialisation(true);
  }

  @Override
  public void configure() {
    // Reads configuration and workerHosts, which only initialize sets, so the injector must be
    // built after initialize.
    install(configuration);
    install(new OperatingSystemSpecificBindingsModule());

    // The anonymous TypeLiteral subclass keeps the generic type
    // Collection<WorkerStartInformation>, which a class literal would erase. Injection points must
    // request it with the same name "workerHosts".
    bind(new TypeLiteral<Collection<WorkerStartInformation>>(){})
        .annotatedWith(Names.named("workerHosts"))
        .toInstance(this.workerHosts);

    // Eager singletons are created when the injector is built, not on first use.
    bind(ApplicationService.class).to(Master.class).asEagerSingleton();

    bind(Logger.class).toInstance(logger);

    bind(StatisticsCollector.class).to(DefaultStatisticsCollector.class).asEagerSingleton();

    bind(ClientHandler.class).to(DefaultClientHandler.class).asEagerSingleton();
    bind(RunResultManagement.class).to(InMemoryRunResultManagement.class).asEagerSingleton();
    bind(ClientToMasterAPI.class).to(DefaultClientToMasterAPI.class).asEagerSingleton();

    bind(WorkerPool.class).to(DefaultWorkerPool.class);
    bind(WorkerDispatcher.class).to(DefaultWorkerDispatcher.class);
    bind(WorkerStarter.class).to(DefaultWorkerStarter.class);
    bind(WorkerToMasterAPI.class).to(DefaultWorkerToMasterAPI.class);

    // Scheduler and WorkerPoolListener both resolve to DefaultScheduler; because that class is
    // bound as an eager singleton below, both get the same instance.
    bind(Scheduler.class).to(DefaultScheduler.class);
    bind(WorkerPoolListener.class).to(DefaultScheduler.class);

    bind(ConcurrentMasterFileStorage.class).to(ConcurrentBufferingCachingMasterFileStorage.class);

    bind(MasterInformationProvider.class).to(DefaultMasterInformationProvider.class);

    bind(PermanentStorage.class).toInstance(permanentStorage);

    // When zip storing is off, NullRunResultStorage is bound, so code that injects
    // RunResultStorage still receives an instance.
    if (configuration.isZipRunResultStoringEnabled())
      bind(RunResultStorage.class).to(ZipRunResultStorage.class);
    else
      bind(RunResultStorage.class).to(NullRunResultStorage.class);

    // A handler requested with the name "error-trigger" is an
    // ExecuteErrorTriggerUncaughtExceptionHandler. An unannotated one, such as
    // DefaultClientHandler's constructor parameter, is a
    // StopAppAndExecuteErrorTriggerUncaughtExceptionHandler.
    bind(Thread.UncaughtExceptionHandler.class).annotatedWith(Names.named("error-trigger")).to(ExecuteErrorTriggerUncaughtExceptionHandler.class);
    bind(Thread.UncaughtExceptionHandler.class).to(StopAppAndExecuteErrorTriggerUncaughtExceptionHandler.class);
    bind(ErrorTriggerExecutor.class).to(DefaultErrorTriggerExecutor.class);

    // Binding these implementation classes as eager singletons makes the interface bindings for
    // Scheduler, WorkerPoolListener, WorkerPool, WorkerToMasterAPI and ConcurrentMasterFileStorage
    // share one instance each.
    bind(DefaultScheduler.class).asEagerSingleton();
    bind(DefaultWorkerPool.class).asEagerSingleton();
    bind(DefaultWorkerToMasterAPI.class).asEagerSingleton();

    bind(ConcurrentBufferingCachingMasterFileStorage.class).asEagerSingleton();
  }
}
