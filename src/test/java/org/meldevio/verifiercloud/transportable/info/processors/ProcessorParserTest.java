/*
 * Checks how ProcessorParser turns cpuinfo-style text into a set of Processor values, each holding
 * a processor id, a core id and a socket id. The input is split into blocks of "key : value"
 * lines, and each block ends with an empty line. Malformed blocks raise ParseException. An
 * unterminated last block raises IllegalStateException instead.
 */
package org.meldevio.verifiercloud.transportable.info.processors;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;

import java.text.ParseException;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ProcessorParserTest {

  @Test
  public void testSampleFile() throws Exception {
    // Reads the bundled classpath resource linux/cpuinfo as UTF-8 lines.
    List<String> lines = Resources.readLines(Resources.getResource("linux/cpuinfo"), Charsets.UTF_8);
    // The result is a set, so block order does not matter. Processor 1 is expected on core 1 and
    // processor 3 on socket 1, and all other ids are 0.
    Assert.assertEquals(
        ImmutableSet.of(new Processor(0, 0, 0), new Processor(1, 1, 0), new Processor(2, 0, 0),
            new Processor(3, 0, 1)),
        ProcessorParser.parseProcessorInformation(lines));
  }

  @Test
  public void testMissingIdsAreFilledIn() throws Exception {
    // Without core id each block gets its own core; without physical id the socket is 0.
    Set<Processor> processors = ProcessorParser.parseProcessorInformation(
        ImmutableList.of("processor : 4", "", "processor : 5", "core id : 3", "model : x", ""));
    // Processor 4 has neither key, so it gets core 0 and socket 0. The unrelated "model" key is
    // accepted and ignored.
    Assert.assertEquals(ImmutableSet.of(new Processor(4, 0, 0), new Processor(5, 3, 0)), processors);
  }

  @Test
  public void testMalformedBlocks() {
    // Rejected cases are a repeated processor key within one block, a non-numeric id, an empty
    // value, a value holding a second colon, a block with no processor key, and an extra empty
    // line that forms an empty block.
    List<List<String>> malformed = ImmutableList.<List<String>>of(
        ImmutableList.of("processor : 1", "processor : 2", ""),
        ImmutableList.of("processor : one", ""),
        ImmutableList.of("processor :", ""),
        ImmutableList.of("processor : 1", "time : 12:00", ""),
        ImmutableList.of("core id : 1", ""),
        ImmutableList.of("processor : 1", "", ""));
    for (List<String> lines : malformed) {
      try {
        ProcessorParser.parseProcessorInformation(lines);
        // The offending input becomes the failure message, so a failure shows which case was
        // accepted.
        Assert.fail(lines.toString());
      } catch (ParseException expected) {
      }
    }
  }

  @Test(expected = IllegalStateException.class)
  public void testLastBlockMustEndWithAnEmptyLine() throws ParseException {
    // Without a trailing empty line the block is never closed, which is a state error rather than
    // a parse error.
    ProcessorParser.parseProcessorInformation(ImmutableList.of("processor : 1"));
  }

  @Test
  public void testThisMachine() throws Exception {
    Set<Processor> processors = ProcessorParser.parseProcessorInformation();
    Assert.assertFalse(processors.isEmpty());
    // The JVM may be allowed fewer processors than the machine lists, so the check is "at least"
    // rather than equality.
    Assert.assertTrue(processors.size() >= Runtime.getRuntime().availableProcessors());
  }
}
