/*
 * Deletes stale entries directly inside a working directory and reports how many bytes were freed.
 * cleanUpOldFiles walks the tree with a fresh CleanupWalker, which fixes its age cutoffs when
 * created, removes top-level directories whose names start with tmp_ once they are older than the
 * temp-folder limit, removes .log files older than thirty days, and sums the sizes it deleted.
 * Subdirectories are never entered, so only files at the top level are checked.
 */
package org.meldevio.verifiercloud.worker.maintenance;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.run_builders.BenchmarkRunCollectionBuilder;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class WorkingDirectoryCleanup {

  private static final TimeInterval MAX_AGE_LOGS = TimeInterval.days(30);
  /**
   * The cutoff is the longest run time limit plus one hour; if that limit were 10 hours, folders
   * untouched for more than 11 hours would qualify.
   */
  @VisibleForTesting
  static final TimeInterval MAX_AGE_TEMP_FOLDERS =
      TimeInterval.sum(BenchmarkRunCollectionBuilder.MAX_TIME_LIMIT, TimeInterval.hours(1));

  private final Logger logger;
  private Path workingDir;

  public WorkingDirectoryCleanup(Path workingDir, Logger logger) {
    this.workingDir = Preconditions.checkNotNull(workingDir);
    this.logger = Preconditions.checkNotNull(logger);
  }

  public MemoryUnit cleanUpOldFiles() throws IOException {
    CleanupWalker cleanupWalker = new CleanupWalker();
    Files.walkFileTree(workingDir, cleanupWalker);
    return cleanupWalker.getDeletedFileSize();
  }

  private class CleanupWalker implements FileVisitor<Path> {

    /**
     * Both cutoffs are taken once, when the walker is created at the start of each cleanUpOldFiles
     * call.
     */
    private final FileTime REFERENCE_TIME_LOGFILES =
        FileTime.fromMillis(System.currentTimeMillis() - MAX_AGE_LOGS.toMilliseconds());
    private final FileTime REFERENCE_TIME_TEMP_FOLDERS =
        FileTime.fromMillis(System.currentTimeMillis() - MAX_AGE_TEMP_FOLDERS.toMilliseconds());

    private long deletedFileSizeByte = 0;

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
        throws IOException {

      // first step: check whether we have to consider the root directory
      if (dir.equals(workingDir)) {
        return FileVisitResult.CONTINUE;
      }

      // compareTo below zero means last modified strictly before the cutoff.
      if (isTmpFolder(dir) && attrs.lastModifiedTime().compareTo(REFERENCE_TIME_TEMP_FOLDERS) < 0) {
        MemoryUnit deleteFileSize = FileUtils.deleteDirectory(dir, logger);
        deletedFileSizeByte += deleteFileSize.toByte();
        logger.logf(Level.FINE, "Deleted old tmp directory %s.", dir);
      }

      // Returned even after a deletion, so the walk enters neither a removed directory nor a kept
      // one.
      return FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

      boolean isLogFile = file.getFileName().toString().endsWith(".log");
      if (isLogFile && attrs.lastModifiedTime().compareTo(REFERENCE_TIME_LOGFILES) < 0) {
        // The size is counted before deleting; if Files.delete throws, the exception ends the
        // whole walk.
        deletedFileSizeByte += attrs.size();
        Files.delete(file);
        logger.logf(Level.FINE, "Deleted old log file %s.", file.getFileName());
      }
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
      // Unreadable entries are only logged, so one failure does not stop the cleanup.
      logger.logf(Level.FINE, exc, "Failed to delete file during cleanup: %s", exc.getMessage());
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
      return FileVisitResult.CONTINUE;
    }

    private boolean isTmpFolder(Path dir) {
      return dir.getFileName().toString().startsWith("tmp_");
    }

    public MemoryUnit getDeletedFileSize() {
      return MemoryUnit.bytes(deletedFileSizeByte);
    }
  }
}
