/*
 * Keeps an in-memory index from a file hash to that file's path and recorded size, with paths
 * relative to a "files" folder under the base working directory. initializeFileStorage must run
 * first and exactly once, since most other methods fail their state check until the folder is set.
 * After a restart, indexFiles walks the folder recursively and hands each non-hidden regular file
 * to the subclass's indexFile, which either deletes the file or registers it through addFile(hash,
 * path, size). The two MapMaker maps are concurrent maps that addFile and removeFile keep in step.
 */
package org.meldevio.verifiercloud.global.file_storage;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public abstract class GenericFileStorage<T> implements FileStorage<T> {

  public static final String FILE_STORAGE_FOLDER_NAME = "files";
  /**
   * Serves both as the initial capacity of the maps and as the logging interval during indexing,
   * so progress is logged at 10000, 20000 and further multiples of stored files.
   */
  private static final int INDEXING_LOG_THRESHOLD = 10000;

  /**
   * Absent until initializeFileStorage runs; checkIsInitialized treats its presence as the
   * initialized flag.
   */
  private Optional<Path> fileDirectory = Optional.<Path>absent();
  /**
   * Values are paths relative to fileDirectory, which getPathFromStorage and removeFile resolve
   * against it again.
   */
  private final Map<HashCode, Path> indexOfStoredFiles =
      new MapMaker().initialCapacity(INDEXING_LOG_THRESHOLD).makeMap();
  private final Map<HashCode, MemoryUnit> fileSizes =
      new MapMaker().initialCapacity(INDEXING_LOG_THRESHOLD).makeMap();

  protected final Logger logger;

  public GenericFileStorage(Logger logger) {
    this.logger = Preconditions.checkNotNull(logger);
  }

  @Override
  public void initializeFileStorage(Path baseWorkingDir) throws IOException {
    // A second call is rejected, so the index can never hold relative paths that were meant for a
    // different folder.
    Preconditions.checkState(
        !this.fileDirectory.isPresent(),
        "%s must not be initialized more than once.",
        this.getClass().getSimpleName());
    Preconditions.checkNotNull(baseWorkingDir);
    Preconditions.checkArgument(
        Files.isDirectory(baseWorkingDir), "%s is not a directory.", baseWorkingDir);

    this.fileDirectory = Optional.of(baseWorkingDir.resolve(FILE_STORAGE_FOLDER_NAME));
    // createDirectories succeeds if the folder already exists, so a working directory that still
    // holds earlier files can be reused and then reindexed.
    Files.createDirectories(this.fileDirectory.get());
    this.logger.logf(Level.INFO, "Initialized file storage at %s ", this.fileDirectory.get());
  }

  /**
   * Reindex the persisted files. This method is optional and only required if previously issued
   * file hashes should be reused after a restart.
   */
  public void indexFiles() throws IOException {
    this.checkIsInitialized();
    // reindex the files
    this.indexFiles(this.fileDirectory.get());
    this.logger.logf(
        Level.INFO,
        "Indexed file storage at %s with %d files",
        this.fileDirectory.get(),
        this.indexOfStoredFiles.size());
  }

  /**
   * Depth-first walk; hidden entries are dropped by the stream filter, and entries that are
   * neither regular files nor directories are logged and skipped.
   */
  private void indexFiles(Path dir) throws IOException {
    Preconditions.checkArgument(Files.isDirectory(dir));

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, new IgnoreHiddenPathsFilter())) {
      for (Path child : stream) {
        if (Files.isRegularFile(child)) {
          this.indexFile(child);

        } else if (Files.isDirectory(child)) {
          this.indexFiles(child);

        } else {
          this.logger.logf(Level.WARNING, "%s: Ignoring %s.", this.getClass(), child);
        }

        // The count is checked after every entry, including directories and files that were
        // deleted, so the same multiple can be logged more than once; at 10000 files, a following
        // entry that adds nothing logs 10000 again.
        int currentSize = this.getNumberOfStoredFile();
        if (currentSize > 0 && currentSize % INDEXING_LOG_THRESHOLD == 0) {
          this.logger.logf(Level.FINER, "Indexed %s files in file storage.", currentSize);
        }
      }
    }
  }

  /**
   * Implementations must validate the file and then either delete it or register it with
   * addFile(HashCode, Path, MemoryUnit).
   */
  protected abstract void indexFile(Path file) throws IOException;

  /**
   * A hash already present in either map raises IllegalArgumentException, so registering the same
   * content twice fails, and during indexing that exception ends the whole indexFiles run.
   */
  protected void addFile(HashCode fileHash, Path file, MemoryUnit fileSize) {
    this.checkIsInitialized();
    Preconditions.checkArgument(!this.fileSizes.containsKey(fileHash));
    Preconditions.checkArgument(!this.indexOfStoredFiles.containsKey(fileHash));
    // Guarantees that the relativize below yields a path inside the storage folder, for example
    // files/x becomes x.
    Preconditions.checkArgument(file.startsWith(this.getFileDirectory()));

    Path relativePath = this.getFileDirectory().relativize(file);
    this.fileSizes.put(fileHash, fileSize);
    this.indexOfStoredFiles.put(fileHash, relativePath);
  }

  protected Path getPathFromStorage(HashCode fileHash) {
    this.checkIsInitialized();
    Preconditions.checkNotNull(fileHash);
    Preconditions.checkArgument(
        this.indexOfStoredFiles.containsKey(fileHash),
        "File for hash %s is not stored in %s",
        fileHash,
        this.getClass());

    Path relativePath = this.indexOfStoredFiles.get(fileHash);
    return this.getFileDirectory().resolve(relativePath);
  }

  /**
   * Counts index entries; fileSizes holds the same keys because addFile and removeFile update both
   * maps.
   */
  protected int getNumberOfStoredFile() {
    this.checkIsInitialized();
    return this.indexOfStoredFiles.size();
  }

  public Path getFileDirectory() {
    this.checkIsInitialized();
    return this.fileDirectory.get();
  }

  @Override
  public boolean isFileKnown(HashCode fileHash) {
    this.checkIsInitialized();
    Preconditions.checkNotNull(fileHash);
    return this.indexOfStoredFiles.containsKey(fileHash);
  }

  /**
   * Both map entries are removed before the delete, so a failed delete is only logged and leaves
   * the file on disk but unindexed; an unknown hash throws FileNotAvailableException instead.
   */
  public void removeFile(HashCode fileHash) throws FileNotAvailableException {
    this.checkIsInitialized();
    Preconditions.checkNotNull(fileHash);

    Path relativePath = this.indexOfStoredFiles.remove(fileHash);
    this.fileSizes.remove(fileHash);

    if (relativePath != null) {
      Path file = this.getFileDirectory().resolve(relativePath);
      try {
        FileUtils.deleteFileIfItExists(file);
      } catch (IOException e) {
        this.logger.logf(Level.WARNING, e, "Cannot remove file content %s: %s", file, e.getMessage());
      }

    } else {
      throw new FileNotAvailableException(fileHash);
    }
  }

  public void checkIsInitialized() {
    Preconditions.checkState(
        this.fileDirectory.isPresent(),
        "%s must be initialized before calling this method.",
        this.getClass());
  }

  @Override
  public FileStorageInformation getFileStorageInformation() {
    this.checkIsInitialized();

    return new FileStorageInformation(
        this.indexOfStoredFiles.size(), this.getSizeOfStoredFiles(), this.getAvailableDiskSpace());
  }

  /**
   * An IOException is logged and rethrown unchecked, so getFileStorageInformation fails rather
   * than returning partial information.
   */
  private MemoryUnit getAvailableDiskSpace() {
    Preconditions.checkState(this.fileDirectory.isPresent());

    Path dir = this.fileDirectory.get();

    try {
      // Reports the space of the partition holding the directory that is usable by this process.
      FileStore partiton = Files.getFileStore(dir);
      MemoryUnit freeSpace = MemoryUnit.bytes(partiton.getUsableSpace());
      return freeSpace;

    } catch (IOException e) {
      this.logger.logf(Level.SEVERE, e, "IOException when getting FileStore: %s", e.getMessage());
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds the sizes recorded at addFile time instead of measuring the disk; in
   * RepresentationFileStorage these may be content sizes taken from the file name.
   */
  private MemoryUnit getSizeOfStoredFiles() {
    return MemoryUnit.sum(this.fileSizes.values());
  }

  /**
   * A simple {@link DirectoryStream.Filter} implementation that ignores all hidden files based on
   * {@link Files#isHidden(Path)}.
   */
  private static class IgnoreHiddenPathsFilter implements DirectoryStream.Filter<Path> {

    /**
     * Files.isHidden depends on the platform: on Unix-like systems it means a name starting with a
     * dot, on Windows the hidden attribute.
     */
    @Override
    public boolean accept(Path entry) throws IOException {
      return !Files.isHidden(entry);
    }
  }
}
