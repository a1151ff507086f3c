/*
 * Groups the project's unit test classes into one JUnit 4 suite, so that running the empty Tests
 * class runs every class named in its Suite.SuiteClasses array. The Suite runner given by RunWith
 * reads that array and runs the test classes one after another in the listed order. No state is
 * shared between the entries through this class. Tests in one class should not rely on state left
 * by an earlier class in the list. A new test class runs through this suite only after it is added
 * to the array, and to the imports if it lives in another package.
 */
package org.meldevio.verifiercloud;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.meldevio.verifiercloud.client.applications.ClientModesTest;
import org.meldevio.verifiercloud.client.applications.webclient.WebClientRoutesTest;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.StartWorkerOverSshTest;
import org.meldevio.verifiercloud.worker.network.DefaultWorkerAPITest;
import org.meldevio.verifiercloud.client.applications.benchmarking.InputParserTest;
import org.meldevio.verifiercloud.client.applications.webclient.api.DefaultWebClientAPITest;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.DefaultGitManagerTest;
import org.meldevio.verifiercloud.client.applications.webclient.info.CachingMasterInformationProviderTest;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.CachingProgramProviderTest;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.EagerProgramFilesProviderTest;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation.DefaultStartRunInformationValidatorTest;
import org.meldevio.verifiercloud.client.configuration.common.ClientConfigurationTest;
import org.meldevio.verifiercloud.client.configuration.cpachecker.CPAcheckerConfigurationTest;
import org.meldevio.verifiercloud.client.configuration.infoclient.InfoClientConfigurationTest;
import org.meldevio.verifiercloud.client.configuration.webclient.WebClientConfigurationTest;
import org.meldevio.verifiercloud.client.files.hashcode_cache.HashCodeCacheFileStorageTest;
import org.meldevio.verifiercloud.client.files.hashcode_cache.HashCodeCacheWebClientFileStorageTest;
import org.meldevio.verifiercloud.client.files.in_memory.InMemoryClientFileStorageTest;
import org.meldevio.verifiercloud.client.files.in_place.InPlaceClientFileStorageTest;
import org.meldevio.verifiercloud.client.files.in_tmp_dir.TmpDirClientFileStorageTest;
import org.meldevio.verifiercloud.client.network.results.ActiveRequestsTest;
import org.meldevio.verifiercloud.client.run_builders.MultiFileRunCollectionBuilderTest;
import org.meldevio.verifiercloud.client.run_builders.web.DefaultWebRunCollectionBuilderFactoryTest;
import org.meldevio.verifiercloud.client.run_builders.web.WebRunCollectionBuilderTest;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorageTest;
import org.meldevio.verifiercloud.global.logging.InitialLoggerTest;
import org.meldevio.verifiercloud.global.permanent_storage.DefaultPermanentStorageTest;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToMemoryUnitFunctionTest;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToSchedulingPriorityFunctionTest;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToTimeIntervalFunctionTest;
import org.meldevio.verifiercloud.global.statistics.DefaultStatisticsCollectorTest;
import org.meldevio.verifiercloud.global.util.FileUtilsTest;
import org.meldevio.verifiercloud.global.util.TableFormatterTest;
import org.meldevio.verifiercloud.global.util.deadlocks.DeadlockTest;
import org.meldevio.verifiercloud.global.util.dependencies.LinuxSoftwareDependencyCheckTest;
import org.meldevio.verifiercloud.global.util.system.linux.LinuxSystemInformationProviderTest;
import org.meldevio.verifiercloud.global.util.system.linux.LinuxUserInformationProviderTest;
import org.meldevio.verifiercloud.global.util.system.linux.load.LoadDataReaderTest;
import org.meldevio.verifiercloud.global.util.system.linux.memory.MemoryReaderTest;
import org.meldevio.verifiercloud.global.util.system.linux.processes.ProcessInformationTest;
import org.meldevio.verifiercloud.global.util.system.linux.processors.ProcessorReaderTest;
import org.meldevio.verifiercloud.master.configuration.MasterConfigurationTest;
import org.meldevio.verifiercloud.master.configuration.workers.WorkerInformationHandlerTest;
import org.meldevio.verifiercloud.master.files.BufferingMasterFileStorageTest;
import org.meldevio.verifiercloud.master.files.ForwardingMasterFileStorageTest;
import org.meldevio.verifiercloud.master.scheduler.DefaultScheduledRunCollectionTest;
import org.meldevio.verifiercloud.master.scheduler.DefaultSchedulerTest;
import org.meldevio.verifiercloud.master.scheduler.SchedulingPrioritizingTest;
import org.meldevio.verifiercloud.master.workerside.DefaultProcessingUnitTest;
import org.meldevio.verifiercloud.master.workerside.bootstrapping.DefaultWorkerDispatcherTest;
import org.meldevio.verifiercloud.transportable.collections.RunCollectionTest;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePathTest;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileHierarchyTest;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePathTest;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileAtRelativePathTest;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyTest;
import org.meldevio.verifiercloud.transportable.filecontent.BigFileContentTest;
import org.meldevio.verifiercloud.transportable.filecontent.BigZipFileContentTest;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContentTest;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContentTest;
import org.meldevio.verifiercloud.transportable.filecontent.ZipFileContentTest;
import org.meldevio.verifiercloud.transportable.info.processors.ProcessorParserTest;
import org.meldevio.verifiercloud.transportable.info.processors.ProcessorTest;
import org.meldevio.verifiercloud.transportable.run.RunBuilderTest;
import org.meldevio.verifiercloud.transportable.run.RunWithFilesTest;
import org.meldevio.verifiercloud.transportable.run.filters.VisibleFileFilterTest;
import org.meldevio.verifiercloud.transportable.units.frequency.FrequencyTest;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnitTest;
import org.meldevio.verifiercloud.transportable.units.time.TimeIntervalTest;
import org.meldevio.verifiercloud.worker.configuration.WorkerConfigurationTest;
import org.meldevio.verifiercloud.worker.files.DefaultWorkerFileStorageTest;
import org.meldevio.verifiercloud.worker.info.WorkerStatisticProviderTest;
import org.meldevio.verifiercloud.worker.maintenance.WorkingDirectoryCleanupTest;
import org.meldevio.verifiercloud.worker.run.program_environment.ProgramEnvironmentTest;

/**
 * Suite collecting the classes with unit tests in one place.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
    // The entries run in the order written, with file content and path types first and network and
    // program-start tests last; moving an entry changes only when it runs. Classes from other
    // packages resolve through the imports above. ProgramStartTest and WorkerRunTest have no
    // import, so under Java's rules they must be in this same package, and moving either one
    // elsewhere needs a matching import here.
    DefaultFileContentTest.class,
    ZipFileContentTest.class,
    BigFileContentTest.class,
    BigZipFileContentTest.class,
    EmptyFileContentTest.class,
    StringRelativePathTest.class,
    DefaultFileAtRelativePathTest.class,
    DefaultFileHierarchyTest.class,
    TreeFileAtRelativePathTest.class,
    TreeFileHierarchyTest.class,
    RunBuilderTest.class,
    RunWithFilesTest.class,
    RunCollectionTest.class,
    MemoryUnitTest.class,
    FrequencyTest.class,
    VisibleFileFilterTest.class,
    ProcessorTest.class,
    MultiFileRunCollectionBuilderTest.class,
    ClientRunStorageTest.class,
    InputParserTest.class,
    InMemoryClientFileStorageTest.class,
    InPlaceClientFileStorageTest.class,
    TmpDirClientFileStorageTest.class,
    HashCodeCacheFileStorageTest.class,
    HashCodeCacheWebClientFileStorageTest.class,
    ActiveRequestsTest.class,
    WebClientConfigurationTest.class,
    DefaultWebClientAPITest.class,
    DefaultWebRunCollectionBuilderFactoryTest.class,
    WebRunCollectionBuilderTest.class,
    DefaultGitManagerTest.class,
    DefaultStartRunInformationValidatorTest.class,
    EagerProgramFilesProviderTest.class,
    CachingProgramProviderTest.class,
    CachingMasterInformationProviderTest.class,
    DefaultScheduledRunCollectionTest.class,
    DefaultSchedulerTest.class,
    SchedulingPrioritizingTest.class,
    DefaultProcessingUnitTest.class,
    ForwardingMasterFileStorageTest.class,
    BufferingMasterFileStorageTest.class,
    WorkerInformationHandlerTest.class,
    DefaultWorkerDispatcherTest.class,
    ProgramEnvironmentTest.class,
    ProcessorParserTest.class,
    DefaultWorkerFileStorageTest.class,
    ProcessInformationTest.class,
    LinuxUserInformationProviderTest.class,
    WorkerStatisticProviderTest.class,
    WorkingDirectoryCleanupTest.class,
    ClientConfigurationTest.class,
    InfoClientConfigurationTest.class,
    CPAcheckerConfigurationTest.class,
    MasterConfigurationTest.class,
    WorkerConfigurationTest.class,
    WebClientConfigurationTest.class,
    TableFormatterTest.class,
    TimeIntervalTest.class,
    DeadlockTest.class,
    LinuxSoftwareDependencyCheckTest.class,
    LinuxSystemInformationProviderTest.class,
    LoadDataReaderTest.class,
    MemoryReaderTest.class,
    ProcessorReaderTest.class,
    FileUtilsTest.class,
    InitialLoggerTest.class,
    DefaultPermanentStorageTest.class,
    WorkerConfigurationTest.class,
    ClientConfigurationTest.class,
    InfoClientConfigurationTest.class,
    CPAcheckerConfigurationTest.class,
    MasterConfigurationTest.class,
    StringToTimeIntervalFunctionTest.class,
    StringToMemoryUnitFunctionTest.class,
    StringToSchedulingPriorityFunctionTest.class,
    DefaultStatisticsCollectorTest.class,
    ProgramStartTest.class,
    WorkerRunTest.class,
    ClientModesTest.class,
    StartWorkerOverSshTest.class,
    WebClientRoutesTest.class,
    DefaultWorkerAPITest.class
})
public class Tests {}
