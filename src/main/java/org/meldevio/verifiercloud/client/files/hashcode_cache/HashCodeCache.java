package org.meldevio.verifiercloud.client.files.hashcode_cache;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;

/**
 * Maps file paths to hash codes, each tied to the modification timestamp it was computed for.
 */
public interface HashCodeCache {
  /**
   * Loads previously written entries; call it before lookups, because writeCache stores only what
   * is in memory.
   */
  void initialize() throws PermanentStorageException;

  /**
   * Checks if the cache contains the hashCode of a file for the current timestamp.
   *
   * @param file the path of the file.
   * @return return true, iff the path is cached and has the current timestamp.
   */
  boolean isHashCodeKnown(Path file) throws IOException;

  /**
   * Returns the hashCode of a file if it is known. A file is known if a hash code was cached for its last
   * modification date.
   *
   * @param file the file to get the hash code from.
   * @return the hashCode of the file for its last modification date.
   */
  HashCode getHashCode(Path file) throws IOException;

  /**
   * Adds a hashCode to the cache for a certain timestamp.
   *
   * @param file     the path of the file
   * @param fileTime the timestamp
   * @param hashCode the hashCode for the file on the timestamp
   */
  void addHashCode(Path file, FileTime fileTime, HashCode hashCode);

  /**
   * Write the current cache to disk.
   */
  void writeCache() throws IOException;
}
