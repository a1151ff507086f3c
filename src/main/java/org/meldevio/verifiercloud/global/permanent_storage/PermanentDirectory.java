package org.meldevio.verifiercloud.global.permanent_storage;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageWriteException;

/**
 * Access to one directory of the permanent storage. Files are read through a parser, listed
 * recursively, or newly created from a path relative to this directory.
 */
public interface PermanentDirectory {
  /**
   * Reads a configuration from the permanent file storage.
   *
   * @param handler The parser used to read the configuration.
   * @param <X> Type of the configuration
   * @return The always available parse result
   * @throws PermanentStorageException
   */
  public <X> X parseFile(Path configurationFilePath, StorageFileParser<X> handler)
      throws PermanentStorageException;

  /**
   * Returns an iterable for all file paths reachable from this directory.
   *
   * Since paths might change or new files might be added, use this iterable only for directories
   * not accessed frequently.
   */
  public Iterable<Path> getAllFiles() throws IOException;


  /**
   * Writes the given content into the given file.
   *
   * @param relativeFilePath the relative file path: has to be relative to this directory.
   * @param content the content to be written to the file
   * @throws PermanentStorageWriteException thrown on errors
   */
  public void writeFile(Path relativeFilePath, String content)
      throws PermanentStorageWriteException;
}
