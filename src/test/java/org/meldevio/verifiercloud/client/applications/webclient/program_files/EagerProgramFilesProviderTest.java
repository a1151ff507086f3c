/*
 * Tests EagerProgramFilesProvider, which picks the program files for a revision out of a tool tree
 * by path patterns and, when a build command is given, sends a build run to the master and adds
 * its result files. createToolTree writes six files that each contain their own path, and the
 * dummy git manager serves that tree. provider(...) creates a connected dummy master that records
 * every sent RunCollection in buildRuns and is told whether the build fails, then initializes a
 * provider for trunk head with the given patterns and build command. The tests check which files
 * patterns select, the build run's command, priority and inputs, and the exceptions for a failed
 * build or a pattern without files.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.DummyGitManager;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.client.files.in_tmp_dir.TmpDirClientFileStorage;
import org.meldevio.verifiercloud.client.network.DummyMasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.InsufficientRightsException;
import org.meldevio.verifiercloud.client.network.exceptions.RunCanceledException;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;


public class EagerProgramFilesProviderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Path tool;
  private EagerProgramFilesProvider provider;
  private final List<RunCollection> buildRuns = Lists.newArrayList();
  /**
   * The file the dummy master is given as the build's result; its name matches the
   * "cpachecker.jar" result name passed to the provider.
   */
  private static final FileAtRelativePath BUILT_JAR = new DefaultFileAtRelativePath(HashCode.fromInt(7), "cpachecker.jar");

  @Before
  public void createToolTree() throws Exception {
    tool = tmp.newFolder("tool").toPath();
    for (String file : new String[] {"config/a.properties", "lib/x.jar", "lib/x.txt", "scripts/cpa.sh",
        "src/Main.java", "build.xml"}) {
      Files.createDirectories(tool.resolve(file).getParent());
      Files.write(tool.resolve(file), file.getBytes("UTF-8"));
    }
  }

  @After
  public void cleanUp() {
    if (provider != null) {
      provider.cleanUp();
    }
  }

  private EagerProgramFilesProvider provider(Optional<ImmutableList<String>> buildCommand, boolean buildFails,
      String... patterns) throws Exception {
    DummyMasterConnection master = new DummyMasterConnection(ImmutableList.of(BUILT_JAR), false, buildFails) {
      @Override
      public List<CheckedFuture<RunResult, RunCanceledException>> sendRunCollection(RunCollection runs, boolean detachable)
          throws InsufficientRightsException {
        buildRuns.add(runs);
        return super.sendRunCollection(runs, detachable);
      }
    };
    // The master is connected before the provider is created and initialized.
    master.connect();
    // The build run gets src and build.xml as its inputs, expects cpachecker.jar as its result and
    // is sent with HIGH priority, as buildRunAddsItsResultFiles checks.
    provider = new EagerProgramFilesProvider(
        ImmutableSet.<SvnRevisionPattern>of(new SvnBranchHead("trunk")), ImmutableSet.copyOf(patterns), buildCommand,
        ImmutableSet.of("src", "build.xml"), ImmutableSet.of("cpachecker.jar"), TimeInterval.minutes(5),
        MemoryUnit.gigabyte(1), 2, ImmutableList.<String>of(), SchedulingPriority.HIGH,
        new TmpDirClientFileStorage(tmp.newFolder().toPath(), new MemoryLogger()), master,
        new DummyGitManager(tool), (thread, e) -> { }, new MemoryLogger());
    provider.initialize();
    return provider;
  }

  /**
   * Collects the relative path strings into a sorted set, so the assertions ignore order and
   * failure messages list paths alphabetically.
   */
  private static Set<String> names(Iterable<FileAtRelativePath> files) {
    Set<String> names = new TreeSet<>();
    for (FileAtRelativePath file : files) {
      names.add(file.getRelativePathString());
    }
    return names;
  }

  @Test
  public void requiredPatternsGiveTheProgramFiles() throws Exception {
    provider(Optional.<ImmutableList<String>>absent(), false, "config", "lib/*.jar", "scripts");
    Assert.assertEquals(ImmutableSet.of("config/a.properties", "lib/x.jar", "scripts/cpa.sh"),
        names(provider.getProgramFiles(new SvnBranchHead("trunk")).build()));
    // The cache holds its values softly, so its size is not asserted.
    Assert.assertTrue(buildRuns.isEmpty());
  }

  @Test
  public void buildRunAddsItsResultFiles() throws Exception {
    // ${revision} in the command is replaced by the resolved revision; the build's jar is added to
    // the files the config pattern selected.
    provider(Optional.of(ImmutableList.of("ant", "jar", "-Dversion.revision=${revision}")), false, "config");
    Assert.assertEquals(ImmutableSet.of("config/a.properties", "cpachecker.jar"),
        names(provider.getProgramFiles(new SvnBranchHead("trunk")).build()));

    RunCollection build = buildRuns.get(0);
    Assert.assertEquals(SchedulingPriority.HIGH, build.getPriority());
    // DummyGitManager resolves every head to revision 19.
    Assert.assertEquals(ImmutableList.of("ant", "jar", "-Dversion.revision=19"), build.getRuns().get(0).getCommand());
    Assert.assertEquals(ImmutableSet.of("build.xml", "src/Main.java"), names(build.getRuns().get(0).getFileHierarchy()));
  }

  @Test
  public void failedBuildsAndUnmatchedPatternsStopTheRun() throws Exception {
    // With a failing build the provider throws RunCollectionCreationException mentioning the
    // failed build command.
    provider(Optional.of(ImmutableList.of("ant")), true, "config");
    try {
      provider.getProgramFiles(new SvnBranchHead("trunk"));
      Assert.fail("build failed");
    } catch (RunCollectionCreationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("Build command failed"));
    }
    // The provider field is reassigned just below and @After cleans up only the last provider, so
    // the first one is cleaned up here.
    provider.cleanUp();

    // "doc" matches nothing in the tree, and a single unmatched pattern is enough to fail with the
    // exact message checked below.
    provider(Optional.<ImmutableList<String>>absent(), false, "config", "doc");
    try {
      provider.getProgramFiles(new SvnBranchHead("trunk"));
      Assert.fail("no files for doc");
    } catch (RunCollectionCreationException e) {
      Assert.assertEquals("No files for pattern doc found.", e.getMessage());
    }
  }
}
