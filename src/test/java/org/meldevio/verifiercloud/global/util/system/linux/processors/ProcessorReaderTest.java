/*
 * Tests reading processor frequency and model name from cpuinfo lines, on a sample resource and on
 * this machine. Entries that are missing, empty or not numeric make both readers throw.
 */
package org.meldevio.verifiercloud.global.util.system.linux.processors;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Resources;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;

public class ProcessorReaderTest {

  @Test
  public void testSampleFile() throws Exception {
    List<String> lines = Resources.readLines(Resources.getResource("linux/cpuinfo"), Charsets.UTF_8);
    // The first processor's entry counts.
    Assert.assertEquals(Frequency.inMHz(1200), ProcessorReader.getProcessorFrequency(lines));
    Assert.assertEquals("Intel Xeon E5-2650 v2 @ 2.60 GHz", ProcessorReader.getCleanCPUModel(lines));
    // Worked example: runs of spaces collapse to one, and the trailing word Processor and the
    // surrounding whitespace are removed.
    Assert.assertEquals("AMD Ryzen 7 3700X 8-Core",
        ProcessorReader.getCleanCPUModel(
            ImmutableList.of("model name\t: AMD Ryzen 7 3700X   8-Core Processor  ")));
  }

  @Test
  public void testMissingEntries() {
    // cpu MHz is not a number and model name is empty, so neither reader finds a usable value.
    List<String> lines = ImmutableList.of("processor : 0", "cpu MHz : unknown", "model name :");
    try {
      ProcessorReader.getProcessorFrequency(lines);
      Assert.fail();
    } catch (UnexpectedFileFormatException expected) {
    }
    try {
      ProcessorReader.getCleanCPUModel(lines);
      Assert.fail();
    } catch (UnexpectedFileFormatException expected) {
    }
  }

  @Test
  public void testThisMachine() throws Exception {
    ProcessorReader reader = new ProcessorReader();
    // On the real machine the maximum frequency must be positive and the model name non-empty.
    Assert.assertTrue(reader.getMaxFrequency().toMHz() > 0);
    Assert.assertFalse(reader.getCPUModel().isEmpty());
  }
}
