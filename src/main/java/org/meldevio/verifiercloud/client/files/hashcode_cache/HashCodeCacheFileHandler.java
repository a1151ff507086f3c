/*
 * Reads and writes the hash code cache as UTF-8 text: a header line starting with '#', then one
 * tab-separated line per path giving the path, its modification time in milliseconds and the hash
 * code in hex. parse feeds every line to a private line processor, merges what it collected into
 * the shared result map, and logs a warning if any line was short. write with only a stream saves
 * that same result map, and getParseResult hands out the map itself.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.StorageFileParser;

/**
 * A file handler that handles a file for combination of (path, timestamp, hashCode) and recovers them.
 */
public class HashCodeCacheFileHandler implements StorageFileParser<Map<Path, TimeStampHashCodePair>> {

  private static final char DELIMITER = '\t';

  /**
   * Accumulates across parse calls and is returned directly, so changing the returned map changes
   * what write(OutputStream) saves.
   */
  private Map<Path, TimeStampHashCodePair> result = Maps.newHashMap();
  private Logger logger;

  public HashCodeCacheFileHandler(final Logger logger) {
    this.logger = Preconditions.checkNotNull(logger);
  }

  @Override
  public void parse(final CharSource source, final String sourceName) throws IOException {
    HashCodeCacheLineProcessor lineProcessor = new HashCodeCacheLineProcessor();
    source.readLines(lineProcessor);
    result.putAll(lineProcessor.getResult());
    // Short lines are skipped rather than aborting the load, so the good entries are kept and a
    // single warning is logged however many lines were bad.
    if (!lineProcessor.success()) {
      logger.logf(Level.WARNING, "Hash code cache malformed.");
    }
  }

  @Override
  public void write(final OutputStream outputStream) throws IOException {
    write(outputStream, result);
  }

  @Override
  public void write(final OutputStream outputStream, final Map<Path, TimeStampHashCodePair> cachedHashCodes) throws IOException {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, Charsets.UTF_8));
    writer.println("#path" + DELIMITER + "timestamp" + DELIMITER + "hashCode");
    for (Map.Entry<Path, TimeStampHashCodePair> entry : cachedHashCodes.entrySet()) {
      Path path = entry.getKey();
      TimeStampHashCodePair timeStampHashCodePair = entry.getValue();
      writer.print(path.toString());
      writer.print(DELIMITER);
      // Example: an entry for a.c with time 1234 ms and hash bytes 0a ff is written as a.c, 1234
      // and 0aff, separated by tabs.
      writer.print(timeStampHashCodePair.getTimestamp().toMillis());
      writer.print(DELIMITER);
      writer.print(timeStampHashCodePair.getHashCode().toString());
      writer.println();
    }
    // Flushed but not closed, leaving the stream to the caller.
    writer.flush();
  }

  @Override
  public Map<Path, TimeStampHashCodePair> getParseResult() {
    return result;
  }

  /**
   * A {@link LineProcessor} to parse the (path, timestamp, hashCode) combinations from a file.
   */
  private static class HashCodeCacheLineProcessor implements LineProcessor<Map<Path, TimeStampHashCodePair>> {

    private static final Splitter SPLITTER = Splitter.on(DELIMITER).trimResults();

    private boolean success = true;
    private Map<Path, TimeStampHashCodePair> result = Maps.newHashMap();

    @Override
    public boolean processLine(final String line) throws IOException {
      // Comment lines such as the header, and blank lines, are skipped; returning true lets
      // reading continue to the end.
      if (!line.startsWith("#") && !line.isEmpty()) {
        Iterator<String> tokens = SPLITTER.split(line).iterator();

        if (!tokens.hasNext()) {
          success = false;
          return true;
        }
        String token = tokens.next();
        Path path = Paths.get(token);

        if (!tokens.hasNext()) {
          success = false;
          return true;
        }
        String timeToken = tokens.next();
        // A non-numeric time token throws NumberFormatException, which is not caught here.
        long milliSec = Long.parseLong(timeToken);
        FileTime timestamp = FileTime.fromMillis(milliSec);


        if (!tokens.hasNext()) {
          success = false;
          return true;
        }
        String hashToken = tokens.next();
        byte[] hexToken = DatatypeConverter.parseHexBinary(hashToken);
        HashCode hashCode = HashCode.fromBytes(hexToken);

        // A later line for the same path overwrites an earlier one, and tokens after the third are
        // ignored.
        result.put(path, new TimeStampHashCodePair(timestamp, hashCode));
      }

      return true;
    }

    @Override
    public Map<Path, TimeStampHashCodePair> getResult() {
      return result;
    }

    public boolean success() {
      return success;
    }
  }
}
