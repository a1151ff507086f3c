/*
 * Exercises ProgramEnvironment against a real DefaultWorkerFileStorage in a temporary folder:
 * setUp stores one C source, and each test builds a run whose single input points at that file's
 * hash. createProgramEnviroment must come first, since the working directory, the stdout file and
 * the new files are read only after it. The tests cover the directory layout and executor command,
 * the parsing of the wrapper's output and the choice of result files, cleanup with and without
 * suppression, and the limits on result count and result paths.
 */
package org.meldevio.verifiercloud.worker.run.program_environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.files.DefaultWorkerFileStorage;
import org.meldevio.verifiercloud.worker.network.MasterConnection;

public class ProgramEnvironmentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final FileContent program = DefaultFileContent.fromString("int main() { return 0; }\n");
  private DefaultWorkerFileStorage storage;
  private Path base;

  @Before
  public void setUp() throws Exception {
    // The worker's file storage, already holding the run's input file.
    storage = new DefaultWorkerFileStorage(proxy(MasterConnection.class), proxy(ApplicationService.class),
        new MemoryLogger());
    storage.initializeFileStorage(tmp.newFolder("storage").toPath());
    storage.addFile(program);
    // Waits up to 10 seconds for the added file, so every test starts with the input already in
    // storage.
    storage.getFile(program.getFileHash()).checkedGet(10, TimeUnit.SECONDS);
    base = tmp.newFolder("work").toPath();
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type) {
    // Every call on these proxies returns null, so the storage's master connection and application
    // service do nothing; a method with a primitive return would throw instead.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> null);
  }

  private static RunBuilder run() {
    // The input's hash comes from the same text as program, so the storage resolves prog/main.c to
    // the file stored in setUp. The two-minute limit reaches the executor as --timelimit 120.
    return RunBuilder.forCommand(ImmutableList.of("cc", "prog/main.c"))
        .addFiles(new DefaultFileHierarchy(ImmutableList.<FileAtRelativePath>of(
            new DefaultFileAtRelativePath(
                DefaultFileContent.fromString("int main() { return 0; }\n").getFileHash(), "prog/main.c"))))
        .setLimitations(LimitationsBuilder.from(TimeInterval.minutes(2)).build());
  }

  private ProgramEnvironment environment(Run run, boolean suppressCleanup, int maxResultFiles) {
    // One memory entry of 512 megabytes under key 0 becomes --memlimit 512000000, counting decimal
    // megabytes, and the processors built with 0 and 2 as first argument give --cores 0,2.
    return new ProgramEnvironment(new MemoryLogger(), run, storage,
        ImmutableMap.of(0, MemoryUnit.megabyte(512)),
        ImmutableSet.of(new Processor(0, 0, 0), new Processor(2, 0, 0)), suppressCleanup, maxResultFiles);
  }

  @Test
  public void directoriesInputsScriptsAndCommandAreSetUp() throws Exception {
    ProgramEnvironment environment = environment(run().build(), false, 10);
    environment.createProgramEnviroment(base);

    Path dir = environment.getWorkingDir();
    assertTrue(dir.getFileName().toString().startsWith("tmp_"));
    // Inputs are hard links to the stored file, the run executor is copied next to them.
    assertTrue(Files.isSameFile(storage.getFile(program.getFileHash()).checkedGet(),
        dir.resolve("prog/main.c")));
    assertTrue(Files.isRegularFile(dir.resolve("verifiercloud_runexecutor.py")));
    assertTrue(Files.isRegularFile(dir.resolve("benchmark/runexecutor.py")));

    Map<String, String> env = Maps.newHashMap(ImmutableMap.of("TMPDIR", "/tmp"));
    environment.updateEnvironment(env);
    // The temp dir is a sibling of the working dir under base, named after it plus _tempdir;
    // updateEnvironment replaces the existing TMPDIR and adds TEMP with that path.
    Path tempDir = base.resolve(dir.getFileName() + "_tempdir").toAbsolutePath();
    assertEquals(tempDir.toString(), env.get("TMPDIR"));
    assertEquals(tempDir.toString(), env.get("TEMP"));
    assertTrue(Files.isDirectory(tempDir));

    List<String> command = ImmutableList.copyOf(environment.buildExecutorCommand());
    assertEquals(ImmutableList.of("python", "verifiercloud_runexecutor.py"), command.subList(0, 2));
    assertEquals("120", command.get(command.indexOf("--timelimit") + 1));
    assertEquals(String.valueOf(512L * 1000 * 1000), command.get(command.indexOf("--memlimit") + 1));
    assertEquals("0,2", command.get(command.indexOf("--cores") + 1));
    // The run's own command follows the wrapper's options unchanged.
    assertEquals(ImmutableList.of("--", "cc", "prog/main.c"),
        command.subList(command.size() - 3, command.size()));

    environment.cleanUp();
    // Without suppression, cleanUp deletes both the working dir and its temp dir.
    assertFalse(Files.exists(dir));
    assertFalse(Files.exists(tempDir));
  }

  @Test
  public void onlyFilesTheRunCreatedAreResults() throws Exception {
    ProgramEnvironment environment = environment(run().build(), true, 1);
    environment.createProgramEnviroment(base);
    Path dir = environment.getWorkingDir();
    Files.write(environment.getStdoutFile(), "exitcode=3\nwalltime=1.5s\n".getBytes(Charsets.UTF_8));
    Files.createDirectories(dir.resolve("out"));
    Files.write(dir.resolve("out/witness.txt"), "proof".getBytes(Charsets.UTF_8));

    // With a limit of one result, getOnlyElement passes only because the input, the copied
    // executor scripts and the stdout file are not counted among the new files.
    FileAtRelativePath result = Iterables.getOnlyElement(environment.getNewFiles());
    assertEquals("out/witness.txt", result.getRelativePathString());
    assertEquals("proof", environment.getNewFile(result.getFileHash()).getContent());
    // Exit code and wall time come from the key=value lines of the stdout file: exitcode=3 gives 3
    // and walltime=1.5s gives 1500 milliseconds.
    assertEquals(3, environment.getExitCode());
    assertEquals(TimeInterval.milliseconds(1500), environment.getWallTime());
    try {
      // Inputs are not handed out as results.
      environment.getNewFile(program.getFileHash());
      fail();
    } catch (FileNotAvailableException expected) {
    }

    // With cleanup suppressed, the directories stay for inspection.
    environment.cleanUp();
    assertTrue(Files.isDirectory(dir));
  }

  @Test
  public void tooManyResultFilesAndPathsOutsideTheDirectoryAreRefused() throws Exception {
    ProgramEnvironment environment = environment(run().build(), false, 1);
    environment.createProgramEnviroment(base);
    // Two new one-byte files exceed the limit of one, so getNewFiles throws
    // TooManyResultFilesException.
    Files.write(environment.getWorkingDir().resolve("a.txt"), new byte[1]);
    Files.write(environment.getWorkingDir().resolve("b.txt"), new byte[1]);
    try {
      environment.getNewFiles();
      fail();
    } catch (TooManyResultFilesException expected) {
    }

    // A worker result path of ../../outside.log leads out of the working directory, and
    // createProgramEnviroment rejects it with an IOException.
    ProgramEnvironment escaping = environment(
        run().setWorkerResultFile(StringRelativePath.from("../../outside.log")).build(), false, 10);
    try {
      escaping.createProgramEnviroment(base);
      fail();
    } catch (IOException expected) {
    }
  }
}
