package org.meldevio.verifiercloud.global.file_storage;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/** A FileStorage storing each file under its hash as file name. */
public class DefaultGenericFileStorage extends GenericFileStorage<Path> {

  // if reindexing, we can skip the rehashing
  // (as the file name must already be the hash)
  private final boolean skipRehash;

  /**
   * With skipRehash set, indexing takes the file name as the hash without reading the content.
   */
  public DefaultGenericFileStorage(boolean skipRehash, Logger logger) {
    super(logger);
    this.skipRehash = skipRehash;
  }

  @Override
  protected void indexFile(Path file) throws IOException {

    Preconditions.checkArgument(Files.isRegularFile(file));

    MemoryUnit fileSize = MemoryUnit.bytes(Files.size(file));
    HashCode fileHash;

    // File names must be hex hash strings. Any other name makes HashCode.fromString throw
    // IllegalArgumentException, which propagates from here.
    HashCode fileNameHash = HashCode.fromString(file.getFileName().toString());

    if (this.skipRehash) {
      fileHash = fileNameHash;
    } else {
      fileHash = HashUtils.hashFile(file);

      // A file whose name no longer matches its content is deleted and not indexed.
      if (!fileNameHash.equals(fileHash)) {
        this.logger.logf(
            Level.WARNING, "Deleting file %s not corresponding to its hash (%s).", file, fileHash);
        Files.delete(file);
        return;
      }
    }

    this.addFile(fileHash, file, fileSize);
  }

  /**
   * Returns the file indicated by the fileHash value.
   *
   * @throws IllegalArgumentException if no file for the hash value is available
   */
  public Path getFileFromStorage(HashCode fileHash) {
    return this.getPathFromStorage(fileHash);
  }

  @Override
  public Path addFile(FileContent fileContent) throws IOException {
    this.checkIsInitialized();
    Preconditions.checkNotNull(fileContent);

    HashCode fileHash = fileContent.getFileHash();
    String fileName = fileHash.toString();
    Path file = this.getFileDirectory().resolve(fileName);

    // The name is the hash, so an existing file already holds this content and is not rewritten.
    if (!Files.exists(file)) {
      try {
        fileContent.writeToPath(file);
      } catch (IOException e) {
        // ensure no corrupted file exists
        FileUtils.deleteFileIfItExists(file);
        throw e;
      }
    }

    // The base addFile rejects a hash that is already indexed. Adding the same content twice
    // therefore ends in IllegalArgumentException even though the file on disk is reused.
    this.addFile(fileHash, file, fileContent.getFileSize());
    return file;
  }
}
