/*
 * Wraps one directory that existed and was readable and writable when created. Callers can read a
 * file through a StorageFileParser, list what a FileCollector gathers while walking the tree, and
 * create new UTF-8 text files. The private constructor means instances come only from fromPath.
 */
package org.meldevio.verifiercloud.global.permanent_storage;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageWriteException;

public class DefaultPermanentDirectory implements PermanentDirectory {
  private final Path path;
  private final Logger logger;

  /** Creates a new instance of permanent file storage. */
  public static PermanentDirectory fromPath(Path configurationFilePath, Logger logger) {
    return new DefaultPermanentDirectory(configurationFilePath, logger);
  }

  private DefaultPermanentDirectory(Path configurationFilePath, Logger logger) {
    this.path = checkNotNull(configurationFilePath);
    // Nothing is created here: a missing directory fails with IllegalArgumentException naming the
    // path, so DefaultPermanentStorage.getDirectory creates it first.
    checkArgument(Files.exists(path), "%s does not exist.", path);
    checkArgument(Files.isReadable(path) && Files.isWritable(path));
    this.logger = checkNotNull(logger);
  }

  @Override
  public <X> X parseFile(Path file, StorageFileParser<X> handler) throws PermanentStorageException {
    PermanentStorageUtil.parseFile(file, handler, logger);
    // parse only fills the handler as a side effect, so the result is read from the handler
    // afterwards.
    return handler.getParseResult();
  }

  @Override
  public Iterable<Path> getAllFiles() throws IOException {
    FileCollector fileCollector = new FileCollector();
    Files.walkFileTree(path, fileCollector);

    return fileCollector.getFiles();
  }

  @Override
  public void writeFile(Path relativeFilePath, String content)
      throws PermanentStorageWriteException {
    checkNotNull(relativeFilePath);
    checkNotNull(content);
    // Path.resolve returns an absolute argument unchanged, so without this check the file would
    // land outside this directory.
    checkArgument(!relativeFilePath.isAbsolute(), "Given path is not relative");

    Path fullPath = path.resolve(relativeFilePath);
    checkArgument(!Files.exists(fullPath), "File does already exists.");

    try {
      // CREATE_NEW still fails if the file appears after the exists check, so an existing file is
      // never overwritten. Any IOException is wrapped.
      Files.write(fullPath, content.getBytes(Charsets.UTF_8), StandardOpenOption.CREATE_NEW);
    } catch (IOException e) {
      throw new PermanentStorageWriteException(e);
    }
  }
}
