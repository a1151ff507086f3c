/*
 * Walks a tree with Files.walkFileTree, deleting each file as it is visited and each directory
 * after its contents. It adds up the sizes of the deleted files so getDeletedFileSize can report
 * them once the walk is done.
 */
package org.meldevio.verifiercloud.global.util;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Deletes a directory tree: the files first, then each directory after its contents. Entries that
 * cannot be deleted are logged and the walk goes on.
 */
public class DirDeleter implements FileVisitor<Path> {

  private final Logger logger;
  /**
   * Sum of attrs.size() for files whose delete succeeded; directories add nothing.
   */
  private long deletedFileSizeByte = 0;

  public DirDeleter(Logger logger) {
    this.logger = checkNotNull(logger);
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
    try {
      Files.delete(file);
      // Added only after the delete returns, so a failed delete leaves the total unchanged.
      deletedFileSizeByte += attrs.size();
    } catch (IOException e) {
      logger.logf(Level.WARNING, e, "Failed to delete file %s", file);
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFileFailed(Path file, IOException exc) {
    logger.logf(Level.WARNING, exc, "Failed to visit file %s", file);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
    try {
      // Runs once the directory's entries have been handled; if any of them could not be deleted,
      // the directory is not empty, so this delete fails and is only logged.
      Files.delete(dir);
    } catch (IOException e) {
      logger.logf(Level.WARNING, e, "Failed to delete directory %s", dir);
    }
    return FileVisitResult.CONTINUE;
  }

  public MemoryUnit getDeletedFileSize() {
    return MemoryUnit.bytes(deletedFileSizeByte);
  }
}
