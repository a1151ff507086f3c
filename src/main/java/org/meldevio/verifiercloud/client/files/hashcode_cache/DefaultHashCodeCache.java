/*
 * Maps file paths to a hash code plus the modification time it was computed for, and persists the
 * map through a permanent storage under the name "hashCodeCache". initialize loads the stored
 * entries through the file handler and must run before lookups can see them. addHashCode records
 * entries, isHashCodeKnown and getHashCode answer only while the file's modification time still
 * matches, and writeCache saves the whole map back. Every public method is synchronized on the
 * instance, so calls from several threads take turns on the map.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.PermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;

public class DefaultHashCodeCache implements HashCodeCache {

  private static final String HASH_CODE_CACHE_FILE = "hashCodeCache";

  /**
   * One handler both parses and writes the cache file, so the format is the same in both
   * directions.
   */
  private final HashCodeCacheFileHandler fileHandler;
  private final PermanentStorage permanentStorage;

  // Cached hash codes (timestamp, hashCode pair)
  private final Map<Path, TimeStampHashCodePair> cachedHashCodes = Maps.newHashMap();

  @Inject
  public DefaultHashCodeCache(@Named("cacheStorage") final PermanentStorage permanentStorage, final Logger logger) {
    this.fileHandler = new HashCodeCacheFileHandler(logger);
    this.permanentStorage = permanentStorage;
  }

  @Override
  public synchronized void initialize() throws PermanentStorageException {
    permanentStorage.parseFile(HASH_CODE_CACHE_FILE, fileHandler);
    // Loaded entries are merged over the map, replacing any entry already added for the same path.
    cachedHashCodes.putAll(fileHandler.getParseResult());
  }

  @Override
  public synchronized boolean isHashCodeKnown(Path file) throws IOException {
    if (cachedHashCodes.containsKey(Preconditions.checkNotNull(file))) {
      // Get timestamp
      FileTime timestamp = cachedHashCodes.get(file).getTimestamp();
      // A changed modification time makes the entry stale; it stays in the map and is only
      // reported unknown. A missing file throws IOException here. The cache file keeps
      // milliseconds, so the times are compared at that precision.
      return Files.getLastModifiedTime(file).toMillis() == timestamp.toMillis();
    }
    return false;
  }

  @Override
  public synchronized HashCode getHashCode(Path file) throws IOException {
    Preconditions.checkNotNull(file);
    // Throws IllegalArgumentException when the path is uncached or its modification time has
    // changed.
    Preconditions.checkArgument(isHashCodeKnown(file));
    return cachedHashCodes.get(file).getHashCode();
  }

  @Override
  public synchronized void addHashCode(Path file, FileTime fileTime, HashCode hashCode) {
    TimeStampHashCodePair timeStampHashCodePair = new TimeStampHashCodePair(fileTime, hashCode);
    cachedHashCodes.put(Preconditions.checkNotNull(file), timeStampHashCodePair);
  }

  @Override
  public synchronized void writeCache() throws IOException {
    try {
      // Stale entries are written along with fresh ones, because nothing removes them from the
      // map.
      permanentStorage.write(HASH_CODE_CACHE_FILE, cachedHashCodes, fileHandler);
    } catch (PermanentStorageException e) {
      throw new IOException("Cannot write the hashCode cache.", e);
    }
  }
}
