/*
 * Stores each file as a representation written by its FileContent and indexes it under the content
 * hash and size. On reindexing, each file is either read back through FileUtils to recover its
 * hash and size or, with skipRehash, only has its name split into the hash, the representation
 * size and an optional content size. Files that fail either check are deleted with a warning
 * rather than indexed. addFile returns the content hash itself as the handle.
 */
package org.meldevio.verifiercloud.global.file_storage;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.filecontent.AbstractFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.CorruptedFileException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * A FileStorage storing the files as representations whose file names contain the hash code and
 * the size of the stored file.
 */
public class RepresentationFileStorage extends GenericFileStorage<HashCode> {

  // if reindexing, we can skip the rehashing
  // (as the file name already contains the hash)
  private final boolean skipRehash;

  public RepresentationFileStorage(boolean skipRehash, Logger logger) {
    super(logger);
    this.skipRehash = skipRehash;
  }

  @Override
  protected void indexFile(Path file) throws IOException {

    Preconditions.checkArgument(Files.isRegularFile(file));

    if (this.skipRehash) {
      this.indexFileSkipRehash(file);
    } else {
      this.indexFileRehashing(file);
    }
  }

  private void indexFileRehashing(Path file) throws IOException {

    HashCode fileHash;
    MemoryUnit fileSize;

    try {
      // Either exception caught below causes the file to be deleted and skipped, so one damaged
      // file does not stop indexing.
      FileContent fileContent = FileUtils.getFileContentFromRepresentation(file, false);
      fileHash = fileContent.getFileHash();
      fileSize = fileContent.getFileSize();

    } catch (CorruptedFileException | IllegalArgumentException e) {
      this.logger.logf(Level.WARNING, "Deleting corrupted file %s: %s.", file, e.getMessage());
      Files.delete(file);
      return;
    }

    this.addFile(fileHash, file, fileSize);
  }

  private void indexFileSkipRehash(Path file) throws IOException {

    HashCode fileHash;
    MemoryUnit fileSize;

    try {
      List<String> tokens = AbstractFileContent.getFileNameTokens(file);

      // The name must give the hash and the representation size, plus an optional third token for
      // the content size, as in [hash, 120] or [hash, 120, size].
      if (tokens.size() < 2 || tokens.size() > 3) {
        this.deleteCorruptedFile(file, "Invalid number of tokens in file name.");
        return;
      }

      fileHash = HashCode.fromString(tokens.get(0));

      // NumberFormatException extends IllegalArgumentException, so a non-numeric size is caught
      // below, as is a malformed hash from HashCode.fromString.
      long representationSize = Long.parseLong(tokens.get(1));

      // Only the byte count is compared, not the content; a name saying 120 for a file of 118
      // bytes leads to deletion.
      if (representationSize != Files.size(file)) {
        this.deleteCorruptedFile(
            file, "Invalid file size " + Files.size(file) + ", expected " + representationSize + ".");
        return;
      }

      if (tokens.size() == 2) {
        // With two tokens, the content size is taken to equal the representation size.
        fileSize = MemoryUnit.bytes(representationSize);
      } else {
        fileSize = MemoryUnit.fromString(tokens.get(2));
      }

    } catch (IllegalArgumentException e) {
      // Errors from MemoryUnit.fromString that are IllegalArgumentExceptions also end here.
      this.deleteCorruptedFile(file, e.getMessage());
      return;
    }

    this.addFile(fileHash, file, fileSize);
  }

  private void deleteCorruptedFile(Path file, String message) throws IOException {
    this.logger.logf(Level.WARNING, "Deleting corrupted file %s: %s.", file, message);
    Files.delete(file);
  }

  /**
   * Returns the file indicated by the fileHash value.
   *
   * @throws IllegalArgumentException if no file for the hash value is available
   */
  public Path getFileRepresentationFromStorage(HashCode fileHash) {
    return this.getPathFromStorage(fileHash);
  }

  /**
   * The initialization check happens inside getFileDirectory before anything is written; nothing
   * checks for an existing entry, so adding known content again writes first and then fails in
   * addFile.
   */
  @Override
  public HashCode addFile(FileContent fileContent) throws IOException {
    Path file = fileContent.writeRepresentationToPath(this.getFileDirectory());
    this.addFile(fileContent.getFileHash(), file, fileContent.getFileSize());

    return fileContent.getFileHash();
  }
}
