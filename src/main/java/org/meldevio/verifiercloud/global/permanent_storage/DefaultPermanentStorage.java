/*
 * Root of permanent storage, built by Guice from the "permanentStoragePath" binding. initialize
 * must succeed once before parseFile or getDirectory, which both enforce this with checkState.
 * parseFile reads a file lying directly in the root through PermanentStorageUtil. write serializes
 * a value through the parser into a temporary file that then replaces the target. getDirectory
 * creates a subdirectory and wraps it in a DefaultPermanentDirectory.
 */
package org.meldevio.verifiercloud.global.permanent_storage;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageWriteException;

public class DefaultPermanentStorage implements PermanentStorage {
  private final Path path;
  private final Logger logger;
  /**
   * Set only at the end of initialize, after every check has passed, so a failed initialize leaves
   * it false and can be retried.
   */
  private boolean initialized = false;


  @Inject
  public DefaultPermanentStorage(@Named("permanentStoragePath") Path permanentStoragePath, Logger logger) {
    this.path = checkNotNull(permanentStoragePath);
    this.logger = checkNotNull(logger);
  }

  @Override
  public void initialize() throws PermanentStorageException {
    checkState(!initialized, "This storage is already initialized.");

    if (!Files.exists(path)) {
      try {
        Files.createDirectories(path);
      } catch (IOException e) {
        throw new PermanentStorageWriteException(e);
      }
    } else if (!Files.isDirectory(path)) {
      throw new PermanentStorageException(path + " is not a directory.");
    }

    if (!Files.isReadable(path)) {
      throw new PermanentStorageException("Unable to read " + path);
    }

    // An unwritable root is only logged at WARNING, so read-only use still works.
    if (!Files.isWritable(path)) {
      logger.logf(Level.WARNING,"Unable to write to %s.", path);
    }

    initialized = true;
    logger.logf(Level.FINE,"Permanent storage at %s initialized", path);
  }

  @Override
  public void parseFile(String fileName, StorageFileParser<?> handler) throws PermanentStorageException {
    checkState(initialized, "This storage is not initialized.");
    checkNotNull(fileName);
    // Accepts a bare name such as "app.conf" but rejects "conf/app.conf", so only files directly
    // in the root are read.
    checkArgument(Paths.get(fileName).getNameCount() == 1, "Invalid file name: %s", fileName);

    Path configurationFilePath = path.resolve(fileName);
    PermanentStorageUtil.parseFile(configurationFilePath, handler, logger);
  }

  @Override
  public <T> void write(String fileName, T content, StorageFileParser<T> parser) throws PermanentStorageException {
    Path targetFile = path.resolve(fileName);
    // A random UUID name in the same directory keeps the later move on one file system, which
    // ATOMIC_MOVE requires.
    Path tmpFile = path.resolve(UUID.randomUUID().toString());

    try {
      try (OutputStream outputStream = Files.newOutputStream(tmpFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
        parser.write(outputStream, content);
      }
      // The atomic move means readers see either the old or the complete new file, never a partial
      // write.
      Files.move(tmpFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      try {
        Files.deleteIfExists(tmpFile);
      } catch (IOException deleteFailure) {
        // Keeps the original failure as the thrown cause while still reporting the failed cleanup.
        e.addSuppressed(deleteFailure);
      }
      throw new PermanentStorageException(e);
    }
  }

  @Override
  public PermanentDirectory getDirectory(String directoryName) throws PermanentStorageWriteException {
    checkState(initialized, "This storage is not initialized.");

    Path configurationFilePath = path.resolve(directoryName);

    // createDirectories also creates missing parents, so a name like "a/b" yields both levels.
    if (!Files.exists(configurationFilePath)) {
      try {
        Files.createDirectories(configurationFilePath);
      } catch (IOException e) {
        throw new PermanentStorageWriteException(e);
      }
    }

    checkArgument(Files.isReadable(path) && Files.isWritable(path));
    // If the name exists as a regular file, creation is skipped and this check fails with
    // IllegalArgumentException.
    checkArgument(Files.isDirectory(configurationFilePath));

    return DefaultPermanentDirectory.fromPath(configurationFilePath, logger);
  }
}
