/*
 * In-memory hash code cache that never loads or saves anything. Unlike the persistent version, it
 * ignores the stored timestamp, so a path stays known after its file changes, and its methods are
 * not synchronized.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;

public class DummyHashCodeCache implements HashCodeCache {
  // Cached hash codes (timestamp, hashCode pair)
  private final Map<Path, TimeStampHashCodePair> cachedHashCodes = Maps.newHashMap();


  @Override
  public void initialize() throws PermanentStorageException {
    // Do nothing
  }

  @Override
  public boolean isHashCodeKnown(final Path file) {
    return cachedHashCodes.containsKey(file);
  }

  @Override
  public HashCode getHashCode(final Path file) {
    Preconditions.checkNotNull(file);
    // An unknown path fails with IllegalArgumentException, and a null one fails with
    // NullPointerException.
    Preconditions.checkArgument(isHashCodeKnown(file));
    return cachedHashCodes.get(file).getHashCode();
  }

  @Override
  public void addHashCode(final Path file, final FileTime timeStamp, final HashCode hashCode) {
    // A later call for the same path replaces the earlier pair.
    cachedHashCodes.put(file, new TimeStampHashCodePair(timeStamp, hashCode));
  }

  @Override
  public void writeCache() throws IOException {
    // Do nothing
  }
}
