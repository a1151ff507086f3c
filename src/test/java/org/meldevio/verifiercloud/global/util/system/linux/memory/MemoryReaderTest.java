/*
 * Tests the meminfo parsing of MemoryReader on sample files from the test resources, then on this
 * machine. The static methods take the file's lines, or, per NUMA node, a map from node number to
 * lines, so they can be checked without the machine's own files.
 */
package org.meldevio.verifiercloud.global.util.system.linux.memory;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class MemoryReaderTest {

  /**
   * Loads a sample from the linux folder on the class path as UTF-8 lines.
   */
  private static List<String> sample(String name) throws Exception {
    return Resources.readLines(Resources.getResource("linux/" + name), Charsets.UTF_8);
  }

  @Test
  public void testSampleFiles() throws Exception {
    List<String> meminfo = sample("meminfo");
    Assert.assertEquals(MemoryUnit.kibibyte(8061064), MemoryReader.getTotalMemory(meminfo));
    // MemFree + Buffers + Cached, without SwapCached.
    Assert.assertEquals(MemoryUnit.kibibyte(1500000), MemoryReader.getAvailableMemory(meminfo));

    // Maps node 1 to its sample lines, and the results keep the node number as their key.
    Map<Integer, List<String>> nodes = ImmutableMap.of(1, sample("node1-meminfo"));
    Assert.assertEquals(ImmutableMap.of(1, MemoryUnit.kibibyte(4030532)),
        MemoryReader.getTotalNumaMemory(nodes));
    // MemFree + Inactive of the node.
    Assert.assertEquals(ImmutableMap.of(1, MemoryUnit.kibibyte(1300000)),
        MemoryReader.getAvailableNumaMemory(nodes));
  }

  @Test
  public void testMissingEntries() throws Exception {
    // A file without MemTotal still gives an available amount from MemFree, 10 kB here, but asking
    // for its total throws.
    List<String> noTotal = ImmutableList.of("MemFree: 10 kB");
    Assert.assertEquals(MemoryUnit.kibibyte(10), MemoryReader.getAvailableMemory(noTotal));
    try {
      MemoryReader.getTotalMemory(noTotal);
      Assert.fail();
    } catch (UnexpectedFileFormatException expected) {
    }
    try {
      // One node without a total makes the whole per-node call fail rather than dropping just that
      // node.
      MemoryReader.getTotalNumaMemory(ImmutableMap.of(0, sample("node1-meminfo"), 1, noTotal));
      Assert.fail();
    } catch (UnexpectedFileFormatException expected) {
    }
  }

  @Test
  public void testThisMachine() throws Exception {
    MemoryReader reader = new MemoryReader();
    MemoryUnit total = reader.readTotalMemory();
    Assert.assertTrue(total.isGreaterThan(MemoryUnit.zero()));
    // Available memory may not exceed the total, and both per-node maps must cover the same nodes.
    Assert.assertTrue(total.isGreaterEqualThan(reader.readAvailableMemory()));
    Assert.assertFalse(reader.readTotalNumaMemory().isEmpty());
    Assert.assertEquals(reader.readTotalNumaMemory().keySet(),
        reader.readAvailableNumaMemory().keySet());
  }
}
