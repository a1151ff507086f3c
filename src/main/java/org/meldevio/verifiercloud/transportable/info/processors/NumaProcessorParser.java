/*
 * Maps each logical processor from the cpuinfo parse to the NUMA node it belongs to, reading the
 * Linux sysfs node directory. The node count comes from the has_cpu file; then each node's cpulist
 * is expanded into processor ids and matched against the parsed processors. When has_cpu is
 * unreadable or only one node exists, every processor maps to node 0.
 */
package org.meldevio.verifiercloud.transportable.info.processors;

import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;

public class NumaProcessorParser {
  private static final Path NODE_PATH = Paths.get("/sys/devices/system/node");
  private static final Path NODE_NUMBER_PATH = NODE_PATH.resolve("has_cpu");

  private static final Splitter CPU_RANGE_SPLITTER = Splitter.on(',');
  private static final Splitter NODE_NUMBER_SPLITTER = Splitter.on('-');

  /**
   * Matches a processor by its logical processor id alone; used to find the parsed processor that
   * a cpulist entry names.
   */
  private static class ProssorIdFilter implements Predicate<Processor> {
    private final int processorId;

    public ProssorIdFilter(int processorId) {
      this.processorId = processorId;
    }

    @Override
    public boolean apply(Processor processor) {
      return processor.getProcessorId() == processorId;
    }
  }

  public static boolean isNUMAsupportAvailable() {
    return Files.isReadable(NODE_PATH);
  }

  public static Map<Processor, Integer> parseProcessorNumaInfo() throws SystemEnvironmentException {
    ImmutableMap.Builder<Processor, Integer> cpuNodeMapping = ImmutableMap.builder();
    Set<Processor> processors = ProcessorParser.parseProcessorInformation();
    if (!Files.isReadable(NODE_NUMBER_PATH)) {
      // NUMA support missing
      return Maps.asMap(processors, Functions.<Integer>constant(0));
    }
    int numberOfNodes;
    try {
      numberOfNodes = getNumerOfNodes();
    } catch (IOException e) {
      throw new SystemEnvironmentException("Cannot determine number of numa nodes.", e);
    }

    if (numberOfNodes == 1) {
      // If there is only one numa node: No NUMA model
      return Maps.asMap(processors, Functions.<Integer>constant(0));
    }

    // Node directories are read as node0 up to node(numberOfNodes - 1); a cpulist such as "0-3,8"
    // gives ids 0, 1, 2, 3 and 8, all mapped to that node.
    for (int nodeNumber = 0; nodeNumber < numberOfNodes; nodeNumber++) {
      String cpuList = readCpuList(nodeNumber);
      List<String> cpuRangeToken = CPU_RANGE_SPLITTER.splitToList(cpuList);
      for (String cpuRange : cpuRangeToken) {
        // The same '-' splitter used for node ranges separates a range into its first and last id;
        // a token like "1-2-3" has three parts and is rejected.
        List<String> cpuIdToken = NODE_NUMBER_SPLITTER.splitToList(cpuRange);
        int min, max;
        if (cpuIdToken.size() == 1) {
          min = Integer.parseInt(cpuIdToken.get(0));
          max = min;
        } else if (cpuIdToken.size() == 2) {
          min = Integer.parseInt(cpuIdToken.get(0));
          max = Integer.parseInt(cpuIdToken.get(1));
        } else {
          throw new SystemEnvironmentException("Cannot parse NUMA node information: " + cpuList);
        }
        for (int processorId = min; processorId <= max; processorId ++) {
          // If no parsed processor carries the id, get() on the absent Optional throws
          // IllegalStateException; a processor listed under two nodes makes build() throw on the
          // duplicate key.
          Processor processor = FluentIterable.from(processors).
              filter(new ProssorIdFilter(processorId)).first().get();
          cpuNodeMapping.put(processor, nodeNumber);
        }
      }
    }
    return cpuNodeMapping.build();
  }

  private static String readCpuList(int nodeNumber)
      throws SystemEnvironmentException {
    Path cpuListPath = NODE_PATH.resolve("node" + nodeNumber).resolve("cpulist");
    try {
      List<String> cpuListLines = Files.readAllLines(cpuListPath, Charsets.UTF_8);
      // Only the first line is used; with assertions disabled, any extra lines are ignored.
      assert cpuListLines.size() == 1;
      return cpuListLines.get(0);
    } catch (IOException e) {
      throw new SystemEnvironmentException("Cannot read cpu list from " + cpuListPath, e);
    }
  }

  private static int getNumerOfNodes() throws IOException, SystemEnvironmentException {
    List<String> memoryNodeLines = Files.readAllLines(NODE_NUMBER_PATH, Charsets.UTF_8);
    // An empty has_cpu file is treated as a single node, which the caller turns into node 0 for
    // every processor.
    if (memoryNodeLines.isEmpty()) {
      return 1;
    }
    assert memoryNodeLines.size() == 1 : memoryNodeLines;
    String memoryNodes = memoryNodeLines.get(0);

    // value is either a single node id '0' or a range 'first-last'
    List<String> nodeNumberTokens = NODE_NUMBER_SPLITTER.splitToList(memoryNodes);
    int numberOfNodes;

    // Examples: "0" gives 1 node, and "0-3" gives 4, taken from the upper bound; a single value
    // other than "0", such as "1", throws SystemEnvironmentException.
    if (nodeNumberTokens.size() == 1 && nodeNumberTokens.get(0).equals("0")) {
      numberOfNodes = 1;
    } else if (nodeNumberTokens.size() == 2) {
      // This code relies on the assumption that there are never gaps in the node ids
      numberOfNodes = Integer.parseInt(nodeNumberTokens.get(1)) + 1;
    } else {
      // The given file uses an unknown format: Abort
      throw new SystemEnvironmentException("Cannot parse NUMA node information: " + memoryNodeLines);
    }
    return numberOfNodes;
  }
}
