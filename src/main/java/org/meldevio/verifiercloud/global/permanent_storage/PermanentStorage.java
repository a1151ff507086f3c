package org.meldevio.verifiercloud.global.permanent_storage;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageWriteException;

/**
 * Entry point to the permanent file storage. Call initialize() before anything else. Files are
 * addressed by plain names, and getDirectory hands out subdirectories as PermanentDirectory
 * instances.
 */
public interface PermanentStorage {

  /**
   * Initializes the permanent file storage.
   */
  public void initialize() throws PermanentStorageException;

  /**
   * Reads a configuration from the permanent file storage.
   *
   * @param fileName The configuration to read
   * @param handler The parser used to read the configuration.
   * @throws PermanentStorageException
   */
  public void parseFile(String fileName, StorageFileParser<?> handler)
      throws PermanentStorageException;

  /**
   * Writes the given configuration into the file.
   *
   * @param fileName The file to write to.
   * @param configuration The configuration to be written.
   * @param parser The parser for the given configuration.
   */
  public <T> void write(String fileName, T configuration, StorageFileParser<T> parser) throws PermanentStorageException;

  /**
   * Returns a sub directory of the permanent storage.
   *
   * @param directoryName the relative name of the sub directory
   * @return the permanent storage for the sub directory
   */
  public PermanentDirectory getDirectory(String directoryName)
      throws PermanentStorageWriteException;
}
