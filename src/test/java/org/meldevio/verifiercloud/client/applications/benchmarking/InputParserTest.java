/*
 * Feeds benchmark input texts through InputParser via a StringReader and checks the parsed Input.
 * The header lines are tool paths, then base, result and executing directories, then memory in
 * megabytes, cores and optional comma-separated CPU models, then an optional result pattern, then
 * the run count with an optional priority, fields split by tabs, followed by the run lines.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;

import java.io.StringReader;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.filters.NoneFileFilter;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class InputParserTest {

  /**
   * Runs the parser in the calling thread on the whole text; call() returns the parsed Input.
   */
  private static Input parse(String text) throws Exception {
    return new InputParser(new StringReader(text)).call();
  }

  @Test
  public void fullHeaderThenRunLines() throws Exception {
    Input input = parse("tool/cpa.sh\tlib\n"
        + "base\tout\texec\n"
        + "4000\t2\tXeon,i7\n"
        + "*.log\n"
        + "2\thigh\n"
        + "run one\nrun two\nnot a run\n");

    Assert.assertEquals(ImmutableList.of("tool/cpa.sh", "lib"), input.getToolPaths());
    Assert.assertEquals(Paths.get("base"), input.getTransferFilesBaseDirectory());
    Assert.assertEquals(Paths.get("out"), input.getBenchmarkResultDirectory());
    Assert.assertEquals(Paths.get("exec"), input.getExecutingDir());
    Requirements requirements = input.getRequirements();
    Assert.assertEquals(Optional.of(MemoryUnit.megabyte(4000)), requirements.getMemoryRequirements());
    Assert.assertEquals(2, requirements.getProcessorRequirements());
    Assert.assertEquals(ImmutableList.of("Xeon", "i7"), requirements.getCPURequirements());
    Assert.assertTrue(requirements.requireCgroups());
    Assert.assertTrue(input.getResultFilesFilter().isFileMatched(new DefaultFileAtRelativePath(HashCode.fromInt(1), "b.log")));
    Assert.assertEquals(Optional.of(SchedulingPriority.HIGH), input.getPriority());
    // Only the announced number of run lines is read.
    Assert.assertEquals(ImmutableList.of("run one", "run two"), ImmutableList.copyOf(input.getRunDefinitions()));
  }

  @Test
  public void patternAndPriorityMayBeLeftOut() throws Exception {
    // The fourth line here is already the run count 1, with no pattern line before it and no
    // priority after it.
    Input input = parse("cpa\nb\to\te\n100\t1\n1\nrun\n");
    Assert.assertTrue(input.getResultFilesFilter() instanceof NoneFileFilter);
    Assert.assertEquals(Optional.absent(), input.getPriority());
    // An absent third field on the limits line leaves the CPU model list empty.
    Assert.assertTrue(input.getRequirements().getCPURequirements().isEmpty());
    Assert.assertEquals(ImmutableList.of("run"), ImmutableList.copyOf(input.getRunDefinitions()));
  }

  @Test
  public void malformedHeadersAreRejected() throws Exception {
    String[] bad = {
        "cpa\nbase\tout\n100\t1\n1\n",         // no executing directory
        "cpa\nb\to\te\nlots\t1\n1\n",           // memory not a number
        "cpa\nb\to\te\n100\n1\n",               // cores missing
        "cpa\nb\to\te\n100\t1\n1\tsoonish\n",   // unknown priority
        "cpa\nb\to\te\n100\t1\n",               // stream ends before the run count
    };
    for (String text : bad) {
      try {
        // Assert.fail throws AssertionError, which the catch below does not take, so any text that
        // parses fails the test with the text as message.
        parse(text);
        Assert.fail(text);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
