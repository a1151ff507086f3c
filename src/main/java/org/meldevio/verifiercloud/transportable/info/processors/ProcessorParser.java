package org.meldevio.verifiercloud.transportable.info.processors;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Set;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;

/**
 * This class parses the cpuinfo returned by the operating system.
 */
public final class ProcessorParser {
  /**
   * Path to the cpu information.
   */
  private static final Path CPUINFO = Paths.get("/proc/cpuinfo");

  private static final String PROCESSOR_ID_KEY = "processor";
  private static final String SOCKET_ID_KEY = "physical id";
  private static final String CORE_ID_KEY = "core id";

  private ProcessorParser(){}

	/**
	 * Get a set of all logical processor units in the given text input.
	 * @param source the text to parse (small enough to keep in memory)
	 * @return a set of processor units
	 * @throws ParseException if the input cannot be parsed
	 */
	static Set<Processor> parseProcessorInformation(final Iterable<String> source) throws ParseException {
	  // Parses blocks separated by empty lines. Each key may appear once per block, and a block is
	  // turned into a Processor when its terminating empty line is reached.
	  Set<Processor> procList = Sets.newHashSet();
	  // Counter to generate artificial core ids if needed
	  int blockCount = 0;
	  int lineNumber = 0;
	  // Parsed values for all integer values
	  Optional<Integer> processorId = Optional.absent();
    Optional<Integer> coreId = Optional.absent();
    Optional<Integer> socketId = Optional.absent();
	  // Blocks are separated by empty lines; each block describes one processor
	  for (String line : source) {
	    Optional<KeyValuePair> parsedLine = parseLine(line, ++lineNumber);
	    if (parsedLine.isPresent()) {
	      // Only support integer values:
	      final String key = parsedLine.get().getKey();
	      final String value = parsedLine.get().getValue();
	      // Only the processor, core and physical id keys are interpreted. All other keys are
	      // skipped without looking at their values.
	      switch (key) {
          case PROCESSOR_ID_KEY:
            processorId = getIntegerValue(processorId, lineNumber, line, value);
            break;
          case CORE_ID_KEY:
            coreId = getIntegerValue(coreId, lineNumber, line, value);
            break;
          case SOCKET_ID_KEY:
            socketId = getIntegerValue(socketId, lineNumber, line, value);
            break;
          default:
            // Ignore unknown key
            break;
        }
      } else {
	      // End of block reached: create Processor object
	      if (!processorId.isPresent()) {
          // This also fires for two empty lines in a row, because the second one sees no processor
          // id.
          throw new ParseException(String.format("Current block does not contain a processor id (%s).",
              PROCESSOR_ID_KEY) , lineNumber);
        }
        // A missing core id is replaced by the block index, which gives each processor its own
        // core. A missing socket id becomes 0. Identical processors collapse in the set.
        procList.add(new Processor(processorId.get(),
            coreId.isPresent() ? coreId.get() : blockCount,
            socketId.isPresent() ? socketId.get() : 0));

        // Set all optional values absent
        processorId = Optional.absent();
        coreId = Optional.absent();
        socketId = Optional.absent();
        blockCount++;
      }
    }
    // Every block ends with an empty line. The code does not support blocks not terminated this way
    Preconditions.checkState(!processorId.isPresent());
    Preconditions.checkState(!socketId.isPresent());
    Preconditions.checkState(!coreId.isPresent());
    return procList;
	}

  /**
   * Get a set of all logical processor units returned by the operating system.
   * On Linux this method parses the file '/proc/cpuinfo' and gets the processor id,
   * the core id and the socket id.
   * @return a set of processor units
   * @throws SystemEnvironmentException if no processors information can be parsed from the system
   */
  public static Set<Processor> parseProcessorInformation() throws SystemEnvironmentException {
    try {
      // The file is read using the platform default charset. Read and parse failures are both
      // wrapped in SystemEnvironmentException.
      return parseProcessorInformation(Files.readAllLines(CPUINFO, Charset.defaultCharset()));
    } catch (IOException | ParseException e) {
      throw new SystemEnvironmentException(e);
    }
  }

  /**
   * Parses the given value and returns the parsed integer values.
   * @param priorValue an already parsed value
   * @param lineNumber the current line number
   * @param line the current line in the file
   * @param value the value part of the line
   * @return The integer equivalent of the value
   * @throws ParseException occurs if parsing of the value fails or the key was already present in the current block
   */
  private static Optional<Integer> getIntegerValue(final Optional<Integer> priorValue, final int lineNumber, final String line, final String value)
      throws ParseException {
    // An empty value, or a key seen a second time in the same block, is rejected.
    if (priorValue.isPresent() || value.isEmpty()) {
      throw new ParseException("Key without value or key duplicate: " + line, lineNumber);
    }
    try {
      // Signed values such as "-1" parse here. The Processor constructor then rejects them with
      // IllegalArgumentException.
      return Optional.of(Integer.valueOf(value));
    } catch (NumberFormatException e) {
      throw new ParseException("Expected integer value: " + line, lineNumber);
    }
  }

	/**
	 * Parses a single line of the form 'key : value'.
	 * @param line the line to parse
	 * @param lineNumber the number of the line
	 * @return the key-value pair, or absent if the line is empty
	 * @throws ParseException if the line does not consist of exactly one key and one value
	 */
	private static Optional<KeyValuePair> parseLine(final String line, final int lineNumber) throws ParseException {
		Preconditions.checkArgument(!line.contains("\n"));
		Preconditions.checkArgument(lineNumber >= 0);
		if (line.trim().isEmpty()) {
		  return Optional.absent();
		}
		// The pattern is always 'key<space>:<space>value'
		Iterable<String> tokens = Splitter.on(':').split(line);
		// A line must contain exactly one colon, so a value that itself contains a colon fails.
		// "key :" passes with an empty value.
		if (FluentIterable.from(tokens).size() != 2) {
		  throw new ParseException("Line in " + CPUINFO + " cannot be parsed." , lineNumber);
		}
		Iterator<String> it = tokens.iterator();
		String key = it.next().trim();
		String value = it.next().trim();
		// This throws an unchecked exception, not a ParseException, so the caller does not wrap
		// it.
		if (key.isEmpty()) {
		  throw new RuntimeException("Line " + lineNumber + ": '" + line + "' contains no key.");
		}
		return Optional.of(new KeyValuePair(key, value));
	}

  /**
   * Small object to combine a key-value pair that can be returned in one Optional object.
   */
	private static class KeyValuePair {
	  private final String key;
	  private final String value;

	  /**
	   * The key must be non-empty and the value non-null. Callers pass both trimmed.
	   */
	  public KeyValuePair(final String key, final String value) {
	    Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
	    this.key = key;
	    this.value = Preconditions.checkNotNull(value);
	  }

	  /**
	   * The key does not contain any white-spaces around the key
	   * @return the key in the key-value pair
	   */
	  public String getKey() {
	    return key;
	  }

	  /**
     * The value does not contain any white-spaces around the value
	   * @return the (trimmed) value in the key-value pair
	   */
	  public String getValue() {
	    return value;
	  }
	}
}
