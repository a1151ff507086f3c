/*
 * Checks RunBuilder, which starts from a command through forCommand, collects optional settings
 * through chained setters, and validates them only in build(). The tests cover the defaults,
 * replacing file hierarchies, and runs that build() must refuse. They also check the output
 * filter, which always admits the worker result file on top of whatever filter is set.
 */
package org.meldevio.verifiercloud.transportable.run;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;
import org.meldevio.verifiercloud.transportable.run.filters.VisibleFileFilter;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class RunBuilderTest {

  private static final List<String> COMMAND = ImmutableList.of("wc", "input.c");

  /**
   * Builds a file entry whose hash is the SHA-1 of the path text, so each path gets a valid hash
   * of its own.
   */
  private static FileAtRelativePath file(String path) {
    return new DefaultFileAtRelativePath(HashUtils.getSha1Hash(path.getBytes(Charsets.UTF_8)), path);
  }

  @Test
  public void testDefaults() {
    // With nothing but a command, a run gets a one-hour time limit, the working directory as
    // execution path, no files, no storing on the master, and no description.
    Run run = RunBuilder.forCommand(COMMAND).build();
    Assert.assertEquals(COMMAND, run.getCommand());
    Assert.assertEquals(TimeInterval.hours(1), run.getLimitations().getTimeLimit());
    Assert.assertTrue(run.getRelativeProgramWorkingDirectory().isWorkingDirectory());
    Assert.assertEquals(0, run.getFileHierarchy().size());
    Assert.assertFalse(run.storeResultOnMaster());
    Assert.assertFalse(run.getOptionalDescription().isPresent());
    // Only the worker result file is returned by default.
    FileFilter output = run.getOutputFilePattern();
    Assert.assertTrue(output.isFileMatched(file("workerResultFile.log")));
    Assert.assertFalse(output.isFileMatched(file("result.txt")));
  }

  @Test
  public void testOutputFilterAlwaysKeepsTheWorkerResultFile() {
    // The result file sits under a hidden directory while the output filter admits only visible
    // files. This pairing exercises the rule that the result file is always kept.
    Run run = RunBuilder.forCommand(COMMAND)
        .setWorkerResultFile(StringRelativePath.from(".hidden/result.log"))
        .setOutputFilePattern(new VisibleFileFilter())
        .addFiles(new DefaultFileHierarchy(ImmutableList.of(file("old.c"))))
        .addFiles(new DefaultFileHierarchy(ImmutableList.of(file("input.c"))))
        .setDescription("a run")
        .storeResultOnMaster()
        .build();
    FileFilter output = run.getOutputFilePattern();
    // VisibleFileFilter alone would reject this hidden path. It still matches because it is the
    // configured worker result file, while another hidden file (next lines) stays rejected.
    Assert.assertTrue(output.isFileMatched(file(".hidden/result.log")));
    Assert.assertTrue(output.isFileMatched(file("out/result.txt")));
    Assert.assertFalse(output.isFileMatched(file(".hidden/other.log")));
    // The second addFiles replaces the first hierarchy rather than merging with it, so old.c is
    // gone.
    Assert.assertEquals(ImmutableList.of(file("input.c")), ImmutableList.copyOf(run.getFileHierarchy()));
    Assert.assertTrue(run.storeResultOnMaster());
    Assert.assertEquals("a run", run.getOptionalDescription().get());
  }

  @Test
  public void testInvalidRunsFailOnBuild() {
    // The cases are an empty command, an empty argument, an execution path escaping the root
    // through "..", and a null result file. The setters accept each of these, and only build()
    // throws.
    RunBuilder[] invalid = {
        RunBuilder.forCommand(ImmutableList.<String>of()),
        RunBuilder.forCommand(ImmutableList.of("wc", "")),
        RunBuilder.forCommand(COMMAND).setExecutionPath(StringRelativePath.from("../elsewhere")),
        RunBuilder.forCommand(COMMAND).setWorkerResultFile(null)};
    for (RunBuilder builder : invalid) {
      try {
        builder.build();
        Assert.fail();
      } catch (RuntimeException expected) {
      }
    }
    try {
      // Once "./" is dropped, the execution path names a file listed in the hierarchy, and build()
      // refuses it. The message must contain the normalized path dir/input.c.
      RunBuilder.forCommand(COMMAND)
          .addFiles(new DefaultFileHierarchy(ImmutableList.of(file("dir/input.c"))))
          .setExecutionPath(StringRelativePath.from("dir/./input.c"))
          .build();
      Assert.fail();
    } catch (RuntimeException expected) {
      Assert.assertTrue(expected.getMessage(), expected.getMessage().contains("dir/input.c"));
    }
  }
}
