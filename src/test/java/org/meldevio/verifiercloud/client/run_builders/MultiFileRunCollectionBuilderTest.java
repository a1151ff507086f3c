/*
 * Checks that MultiFileRunCollectionBuilder makes one run per input file. Each run's command is
 * the fixed arguments followed by the input's path relative to the execution path. Each run's file
 * hierarchy holds the program files plus only that run's input, and every file is put into the
 * client file storage. Before each test a temporary tree is built with tool/bin/cpa.sh, src/a.c
 * and src/b.c. Each file's content is its own relative path, so the three files differ in bytes
 * and in hash.
 */
package org.meldevio.verifiercloud.client.run_builders;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.files.in_memory.InMemoryClientFileStorage;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.RequirementsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.NoneFileFilter;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class MultiFileRunCollectionBuilderTest {

  /**
   * The rule creates a fresh temporary directory for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Path base;
  /**
   * The tests check that every file of a run's hierarchy is known here by its hash.
   */
  private final InMemoryClientFileStorage storage = new InMemoryClientFileStorage();

  @Before
  public void createTree() throws Exception {
    base = tmp.getRoot().toPath();
    for (String file : new String[] {"tool/bin/cpa.sh", "src/a.c", "src/b.c"}) {
      Files.createDirectories(base.resolve(file).getParent());
      // Writing the relative path as the content gives each file distinct bytes, so no two files
      // share a hash.
      Files.write(base.resolve(file), file.getBytes("UTF-8"));
    }
  }

  /**
   * The builder's command prefix is "bin/cpa.sh -x", with a 10-second limit, 1 processor and
   * output file out.log. executionPath is the directory, relative to the hierarchy root, in which
   * the run starts.
   */
  private MultiFileRunCollectionBuilder builder(String executionPath) {
    return new MultiFileRunCollectionBuilder(ImmutableList.of("bin/cpa.sh", "-x"), storage,
        LimitationsBuilder.from(TimeInterval.seconds(10)).build(), RequirementsBuilder.withProcessors(1).build(),
        Paths.get(executionPath), StringRelativePath.from("out.log"), new NoneFileFilter(), new MemoryLogger());
  }

  @Test
  public void oneRunPerInputFileWithArgumentsRelativeToTheExecutionPath() throws Exception {
    MultiFileRunCollectionBuilder builder = builder("tool");
    // Adds every file under tool, named relative to base (the second argument), which gives
    // "tool/bin/cpa.sh".
    builder.addProgramFiles(base.resolve("tool"), base);
    // Adding the src directory adds each file in it as a separate input, so the collection gets
    // two runs.
    builder.addInputFiles(base.resolve("src"), base);
    builder.setAnnotation("nightly");
    builder.setName("bench");
    builder.setPriority(SchedulingPriority.HIGH);
    RunCollection collection = builder.createRunCollection();

    Assert.assertEquals("bench", collection.getName());
    Assert.assertEquals(SchedulingPriority.HIGH, collection.getPriority());
    Set<List<String>> commands = Sets.newHashSet();
    for (Run run : collection.getRuns()) {
      commands.add(run.getCommand());
      // The annotation becomes the optional description of every run.
      Assert.assertEquals("nightly", run.getOptionalDescription().get());
      Assert.assertEquals("tool", run.getRelativeProgramWorkingDirectory().toString());
      Set<String> files = Sets.newHashSet();
      for (FileAtRelativePath file : run.getFileHierarchy()) {
        files.add(file.getRelativePathString());
        Assert.assertTrue(storage.isFileKnown(file.getFileHash()));
      }
      Assert.assertTrue(files.toString(), files.contains("tool/bin/cpa.sh"));
      // Each hierarchy holds the program file and its own input only: 1 + 1 = 2 files.
      Assert.assertEquals(2, files.size());
    }
    // Worked example: src/a.c seen from execution path tool is ../src/a.c, appended after
    // "bin/cpa.sh" and "-x".
    Assert.assertEquals(ImmutableSet.of(
        ImmutableList.of("bin/cpa.sh", "-x", "../src/a.c"),
        ImmutableList.of("bin/cpa.sh", "-x", "../src/b.c")), commands);
  }

  @Test
  public void emptyExecutionPathRunsInTheRoot() throws Exception {
    MultiFileRunCollectionBuilder builder = builder("");
    // With base src the input is named a.c at the root. An empty execution path makes the working
    // directory the root, shown as ".", and the argument stays "a.c".
    builder.addInputFiles(base.resolve("src/a.c"), base.resolve("src"));
    Run run = builder.createRunCollection().getRuns().get(0);
    Assert.assertEquals(ImmutableList.of("bin/cpa.sh", "-x", "a.c"), run.getCommand());
    Assert.assertEquals(".", run.getRelativeProgramWorkingDirectory().toString());
  }

  @Test
  public void wrongInputIsRejected() throws Exception {
    MultiFileRunCollectionBuilder builder = builder(".");
    try {
      // cpa.sh does not lie under src, so the call is refused.
      builder.addInputFiles(base.resolve("tool/bin/cpa.sh"), base.resolve("src"));
      Assert.fail("file outside its base directory");
    } catch (IllegalArgumentException expected) {
    }
    try {
      builder.addInputFiles(base.resolve("src/missing.c"), base);
      Assert.fail("missing file");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // Both earlier additions were refused and added nothing, so with no input files the
      // collection cannot be created.
      builder.createRunCollection();
      Assert.fail("no input files");
    } catch (IllegalStateException expected) {
    }
  }
}
