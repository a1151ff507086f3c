/*
 * Reports total and available memory of a Linux machine, both machine-wide and per NUMA node, by
 * parsing '/proc/meminfo' and the per-node meminfo files under '/sys/devices/system/node'. The
 * public read methods read the files, pass the lines to the static parse methods, and wrap
 * IOException and format errors in SystemEnvironmentException. Total memory is stored in a
 * volatile field after the first successful read. Available memory is served through two
 * OneValueCache instances whose providers do the file reading. When neither node list file is
 * readable, both NUMA reads fall back to a single entry for node 0 holding the machine-wide value.
 */
package org.meldevio.verifiercloud.global.util.system.linux.memory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.global.util.system.cache.InstanceProvider;
import org.meldevio.verifiercloud.global.util.system.cache.OneValueCache;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public final class MemoryReader
{
    private static final Path MEMINFO_PATH = Paths.get("/proc/meminfo");
    private static final Path NODE_PATH = Paths.get("/sys/devices/system/node");
    /**
     * Preferred node list; has_normal_memory is read only when this file is not readable.
     */
    private static final Path NODE_NUMBER_PATH = NODE_PATH.resolve("has_memory");
    private static final Path NODE_NUMBER_PATH_2 = NODE_PATH.resolve("has_normal_memory");
    /**
     * Splits a node range such as "0-3" into its lower and upper bound.
     */
    private static final Splitter NODE_NUMBER_SPLITTER = Splitter.on('-');

    /**
     * Stays null until readTotalMemory first succeeds and is never reset, so every later call
     * returns that first value.
     */
    private volatile
    MemoryUnit totalMemory = null;
    private volatile
    ImmutableMap<Integer, MemoryUnit> totalMemoryNodewise = null;

    /**
     * Backs readAvailableMemory; new values come from AvailableMemoryProvider, which re-reads
     * '/proc/meminfo'.
     */
    private final OneValueCache<MemoryUnit, SystemEnvironmentException> availableMemoryCache =
        new OneValueCache<>(
            TimeInterval.minutes(1),
            new AvailableMemoryProvider());

    /**
     * Backs readAvailableNumaMemory; new values come from AvailableNumaMemoryProvider.
     */
    private final OneValueCache<Map<Integer, MemoryUnit>, SystemEnvironmentException> availableNumaMemoryCache =
        new OneValueCache<>(
            TimeInterval.minutes(1),
            new AvailableNumaMemoryProvider());

    /**
     * Returns the available memory as the sum of MemFree, Buffers and Cached,
     * read from '/proc/meminfo'. The value is cached for one minute.
     *
     * @return the current available memory by reading '/proc/meminfo'.
     */
    public MemoryUnit readAvailableMemory() throws SystemEnvironmentException
    {
        return this.availableMemoryCache.get();
    }

    /**
     * Keys are node numbers from 0 upward; without NUMA information the result is a single entry
     * for node 0.
     */
    public Map<Integer, MemoryUnit> readAvailableNumaMemory() throws SystemEnvironmentException
    {
        return this.availableNumaMemoryCache.get();
    }

    public MemoryUnit readTotalMemory() throws SystemEnvironmentException
    {
        // A failed read leaves the field null, so the next call tries the file again.
        if (totalMemory != null)
        {
            return totalMemory;
        }

        try
        {
            final List<String> meminfoLines = Files.readAllLines(
                MEMINFO_PATH,
                Charset.defaultCharset());
            totalMemory = getTotalMemory(meminfoLines);
            return totalMemory;
        }
        catch (UnexpectedFileFormatException | IOException e)
        {
            throw new SystemEnvironmentException(e);
        }
    }

    public ImmutableMap<Integer, MemoryUnit> readTotalNumaMemory() throws SystemEnvironmentException
    {
        if (totalMemoryNodewise != null)
        {
            return totalMemoryNodewise;
        }

        try
        {
            final Map<Integer, List<String>> meminfoLines = getNumaMemInfoLines();
            // An empty map means neither node list file was readable, so the whole machine counts
            // as node 0 and its total comes from '/proc/meminfo'.
            if (meminfoLines.isEmpty())
            {
                return ImmutableMap.of(0, readTotalMemory());
            }
            else
            {
                return getTotalNumaMemory(meminfoLines);
            }
        }
        catch (UnexpectedFileFormatException | IOException e)
        {
            throw new SystemEnvironmentException(e);
        }
    }

    @VisibleForTesting
    static MemoryUnit getTotalMemory(List<String> meminfoLines)
        throws UnexpectedFileFormatException
    {
        // Unlike the available-memory sums, a missing MemTotal is not replaced by zero but raises
        // an error.
        final Optional<MemoryUnit> memTotal = getLineMatchedByPattern(
            MEM_TOTAL_PATTERN,
            meminfoLines);
        if (memTotal.isPresent())
        {
            return memTotal.get();
        }
        throw new UnexpectedFileFormatException(
            "Total memory could not be determined: MemTotal not found in '" + MEMINFO_PATH + "'");
    }

    @VisibleForTesting
    static ImmutableMap<Integer, MemoryUnit> getTotalNumaMemory(
        Map<Integer, List<String>> meminfoLines)
        throws UnexpectedFileFormatException
    {
        final ImmutableMap.Builder<Integer, MemoryUnit> totalMemory = ImmutableMap.builder();
        for (Map.Entry<Integer, List<String>> nodeMemInfoLines : meminfoLines.entrySet())
        {
            // Every node must have a MemTotal line; the first node without one aborts the whole
            // map.
            final Optional<MemoryUnit> memTotal = getLineMatchedByPattern(
                NODE_MEM_TOTAL_PATTERN,
                nodeMemInfoLines.getValue());
            if (memTotal.isPresent())
            {
                totalMemory.put(nodeMemInfoLines.getKey(), memTotal.get());
            }
            else
            {
                throw new UnexpectedFileFormatException(
                    "Total memory could not be determined: MemTotal not found in '" + nodeMemInfoLines + "'");
            }
        }
        return totalMemory.build();
    }

    @VisibleForTesting
    static MemoryUnit getAvailableMemory(List<String> meminfoLines)
    {
        // A missing field counts as zero; for example MemFree 1000, Buffers 200 and Cached 300 kB
        // give 1500 KiB.
        return MemoryUnit.sum(
            getLineMatchedByPattern(MEM_FREE_PATTERN, meminfoLines).or(MemoryUnit.zero()),
            getLineMatchedByPattern(MEM_BUFFERS_PATTERN, meminfoLines).or(MemoryUnit.zero()),
            getLineMatchedByPattern(MEM_CACHED_PATTERN, meminfoLines).or(MemoryUnit.zero()));
    }

    @VisibleForTesting
    static Map<Integer, MemoryUnit> getAvailableNumaMemory(Map<Integer, List<String>> memInfoLines)
    {
        final ImmutableMap.Builder<Integer, MemoryUnit> freeMemory = ImmutableMap.builder();
        for (Map.Entry<Integer, List<String>> nodeMemInfoLines : memInfoLines.entrySet())
        {
            // Per node, available memory is MemFree plus Inactive; for example Node 1 with MemFree
            // 2048 and Inactive 1024 kB maps 1 to 3072 KiB.
            freeMemory.put(
                nodeMemInfoLines.getKey(),
                MemoryUnit.sum(
                    getLineMatchedByPattern(NODE_MEM_FREE_PATTERN, nodeMemInfoLines.getValue())
                        .or(MemoryUnit.zero()),
                    getLineMatchedByPattern(NODE_MEM_INACTIVE_PATTERN, nodeMemInfoLines.getValue())
                        .or(MemoryUnit.zero())));
        }
        return freeMemory.build();
    }

    private static Map<Integer, List<String>> getNumaMemInfoLines() throws IOException
    {
        // Returning an empty map here is the only way this method yields no nodes; otherwise at
        // least node 0 is read.
        if (!Files.isReadable(NODE_NUMBER_PATH)
            && !Files.isReadable(NODE_NUMBER_PATH_2))
        {
            return ImmutableMap.of();
        }

        final List<String> memoryNodesLines;
        if (Files.isReadable(NODE_NUMBER_PATH))
        {
            memoryNodesLines = Files.readAllLines(NODE_NUMBER_PATH, Charsets.UTF_8);
        }
        else
        {
            memoryNodesLines = Files.readAllLines(NODE_NUMBER_PATH_2, Charsets.UTF_8);
        }
        assert !memoryNodesLines.isEmpty() : "memory node lines: " + memoryNodesLines;

        // Only the first line of the node list file is parsed.
        final String memoryNodes = memoryNodesLines.get(0);
        final List<String> nodeNumberTokens = NODE_NUMBER_SPLITTER.splitToList(memoryNodes);

        final int numberOfNodes;
        // a single memory node "0"
        if (nodeNumberTokens.size() == 1
            && nodeNumberTokens.get(0).equals("0"))
        {
            numberOfNodes = 1;
        }
        else if (nodeNumberTokens.size() != 2)
        {
            throw new IOException("Cannot parse NUMA node information: " + memoryNodesLines);
        }
        else
        {
            // For "0-3" the upper bound 3 gives four nodes, read from node0 through node3.
            numberOfNodes = Integer.parseInt(nodeNumberTokens.get(1)) + 1;
        }

        final ImmutableMap.Builder<Integer, List<String>> meminfoLines = ImmutableMap.builder();

        // Each node's meminfo is read in full; a missing node directory makes readAllLines throw
        // IOException.
        for (int node = 0; node < numberOfNodes; node++)
        {
            final Path meminfo = NODE_PATH.resolve("node" + node).resolve("meminfo");

            meminfoLines.put(node, Files.readAllLines(meminfo, Charset.defaultCharset()));
        }

        return meminfoLines.build();
    }

    /**
     * Patterns for lines of '/proc/meminfo' and the node meminfo files;
     * the values are given in kB.
     */
    private static final Pattern MEM_FREE_PATTERN = Pattern.compile("MemFree:\\s*(\\d+)\\s*kB");
    private static final Pattern MEM_BUFFERS_PATTERN = Pattern.compile("Buffers:\\s*(\\d+)\\s*kB");
    /**
     * The patterns are applied with matches(), so the whole line must fit; "Cached:" therefore
     * does not pick up the "SwapCached:" line.
     */
    private static final Pattern MEM_CACHED_PATTERN = Pattern.compile("Cached:\\s*(\\d+)\\s*kB");
    private static final Pattern MEM_TOTAL_PATTERN = Pattern.compile("MemTotal:\\s*(\\d+)\\s*kB");

    /**
     * Node meminfo lines carry a "Node <n> " prefix in front of the field name.
     */
    private static final Pattern NODE_MEM_FREE_PATTERN =
        Pattern.compile("Node [0-9]+ MemFree:\\s*(\\d+)\\s*kB");
    private static final Pattern NODE_MEM_INACTIVE_PATTERN =
        Pattern.compile("Node [0-9]+ Inactive:\\s*(\\d+)\\s*kB");
    private static final Pattern NODE_MEM_TOTAL_PATTERN =
        Pattern.compile("Node [0-9]+ MemTotal:\\s*(\\d+)\\s*kB");

    private static Optional<MemoryUnit> getLineMatchedByPattern(
        Pattern pattern,
        List<String> lines)
    {
        // The first line that matches wins; if no line matches, the result is absent and callers
        // decide whether to default or fail.
        for (String line : lines)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                return Optional.of(MemoryUnit.kibibyte(Long.parseLong(
                    matcher.group(1)))
                );
            }
        }
        return Optional.absent();
    }

    private static class AvailableMemoryProvider implements
        InstanceProvider<MemoryUnit, SystemEnvironmentException>
    {
        @Override
        public MemoryUnit getInstance() throws SystemEnvironmentException
        {
            try
            {
                final List<String> meminfoLines = Files.readAllLines(
                    MEMINFO_PATH,
                    Charset.defaultCharset());
                return MemoryReader.getAvailableMemory(meminfoLines);
            }
            catch (IOException e)
            {
                throw new SystemEnvironmentException(e);
            }
        }
    }

    private static class AvailableNumaMemoryProvider implements
        InstanceProvider<Map<Integer, MemoryUnit>, SystemEnvironmentException>
    {
        @Override
        public Map<Integer, MemoryUnit> getInstance() throws SystemEnvironmentException
        {
            try
            {
                final Map<Integer, List<String>> meminfoLines = MemoryReader.getNumaMemInfoLines();
                if (meminfoLines.isEmpty())
                {
                    // Uses a new MemoryReader, so this reading goes through that instance's own
                    // cache, not the caller's.
                    final MemoryUnit availableMemory = new MemoryReader().readAvailableMemory();
                    return ImmutableMap.of(0, availableMemory);
                }
                else
                {
                    return MemoryReader.getAvailableNumaMemory(meminfoLines);
                }
            }
            catch (IOException e)
            {
                throw new SystemEnvironmentException(e);
            }
        }

    }
}
