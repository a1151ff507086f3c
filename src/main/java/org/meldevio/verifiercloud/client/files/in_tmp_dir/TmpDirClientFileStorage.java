/*
 * Keeps copies of files in a fresh random subfolder of the working directory, each named by its
 * hash, and tracks them in three maps: visible files, invisible files and cached FileContent
 * objects. Pushing a file writes or copies it only once per hash. Removing a file deletes it at
 * once, unless a FileContent for it is still cached. In that case the file moves to the invisible
 * map and a phantom reference is registered for it. A background deleter thread waits on the
 * reference queue and deletes each invisible file after its FileContent has been collected, unless
 * a later push made it visible again. initialize must run before the other public methods, and
 * cleanup stops the thread and deletes the folder.
 */
package org.meldevio.verifiercloud.client.files.in_tmp_dir;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;
import com.google.common.hash.HashCode;
import com.google.inject.name.Named;

import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.inject.Inject;

import org.meldevio.verifiercloud.client.files.BackEndWebClientFileStorage;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class TmpDirClientFileStorage implements BackEndWebClientFileStorage {

  /**
   * Subfolder of the base working directory that holds the UUID-named folder created by
   * initialize.
   */
  public static final String FILE_STORAGE_FOLDER_NAME = "files";

  /**
   * The directory where all files will be stored.
   */
  private Optional<Path> fileDirectory = Optional.absent();

  /**
   * This map contains all files that are visible to the clients.
   */
  private final Map<HashCode, Path> visibleFiles =
      Collections.synchronizedMap(new HashMap<HashCode, Path>());

  /**
   * Parent of the storage folder, injected under the name "local-path" and created by initialize
   * if missing.
   */
  private final Path baseWorkingDir;

  /**
   * Phantom references to cached FileContent objects are enqueued here after those objects are
   * collected, and the deleter thread blocks on this queue.
   */
  private final ReferenceQueue<FileContent> filesToDelete = new ReferenceQueue<>();
  /**
   * Maps each pending phantom reference to the hash of its invisible file. Keeping the reference
   * as a key also keeps the PhantomReference itself reachable, which it must be for the JVM to
   * enqueue it.
   */
  private final Map<PhantomReference<FileContent>, HashCode> filesWaitingForDeleting =
      Collections.synchronizedMap(new HashMap<PhantomReference<FileContent>, HashCode>());

  /**
   * This map contains all files that are invisible to the clients but waiting for deleting.
   */
  private final Map<HashCode, Path> invisibleFiles =
        Collections.synchronizedMap(new HashMap<HashCode, Path>());

  /**
   * This map contains all files that have once been pushed as content or accessed via the storage's
   * #getFile method. It serves as a cache for these files so that they do not have to be read from disk.
   */
  private final Map<HashCode, FileContent> createdFileContents = new MapMaker().weakValues().makeMap();

  /**
   * Created in the constructor, but its thread is started only by initialize, once the folder
   * exists.
   */
  private final FileDeleter fileDeleter;
  private final Logger logger;

  @Inject
  public TmpDirClientFileStorage(@Named("local-path") Path baseWorkingDir,
      Logger logger) {
    this.baseWorkingDir = Preconditions.checkNotNull(baseWorkingDir);

    this.logger = Preconditions.checkNotNull(logger);

    this.fileDeleter = new FileDeleter();
  }

  @Override
  public void initialize() throws PermanentStorageException, IOException {
    Preconditions.checkState(!fileDirectory.isPresent(), "%s must not be initialized more than once.", getClass()
        .getSimpleName());

    Preconditions.checkNotNull(baseWorkingDir);
    Files.createDirectories(baseWorkingDir);
    Preconditions.checkArgument(Files.isDirectory(baseWorkingDir), "%s is not a directory.", baseWorkingDir);

    // Create an empty files-directory
    Path dir = baseWorkingDir.resolve(FILE_STORAGE_FOLDER_NAME).resolve(UUID.randomUUID().toString());
    fileDirectory = Optional.of(dir);
    Files.createDirectories(fileDirectory.get());
    FileUtils.deleteDirectory(fileDirectory.get(), logger);
    Files.createDirectories(fileDirectory.get());
    fileDeleter.start();

    logger.logf(Level.INFO, "Initialized file storage at %s.", fileDirectory.get());
  }

  @Override
  public void cleanup() throws IOException {
    Preconditions.checkState(fileDirectory.isPresent(), "%s must be initialized.", this.getClass().getSimpleName());

    // The deleter is signalled before the folder, including any invisible files, is removed.
    // Resetting fileDirectory makes later checkIsInitialized calls fail.
    fileDeleter.stop();
    FileUtils.deleteDirectory(fileDirectory.get(), logger);
    fileDirectory = Optional.absent();
  }

  @Override
  public void pushFile(FileContent fileContent) throws IOException {
    HashCode fileHash = fileContent.getFileHash();
    // The file name is the hash string, so pushes with equal content resolve to the same path.
    Path target =  fileDirectory.get().resolve(fileHash.toString());
    synchronized (visibleFiles) {
      // file already known as invisible
      Path previousPath = invisibleFiles.remove(fileHash);
      if (previousPath != null) {
        // Make visible and return
        visibleFiles.put(fileHash, previousPath);
      } else if(!visibleFiles.containsKey(fileHash)){
        // file unknown at all
        createdFileContents.put(fileHash, fileContent);
        fileContent.writeToPath(target);
        visibleFiles.put(fileHash, target);
      }
    }
  }

  @Override
  public HashCode pushFile(Path file) throws IOException {
    checkIsInitialized();
    // Hashing reads the whole file before anything is stored.
    HashCode fileHash = HashUtils.hashFile(file);
    pushFile(file, fileHash);
    return fileHash;
  }

  @Override
  public void pushFile(Path file, HashCode fileHash) throws IOException {
    checkIsInitialized();
    synchronized (visibleFiles) {
      // file already known as invisible:
      Path previousPath = invisibleFiles.remove(fileHash);
      if (previousPath != null) {
        // Make visible again
        visibleFiles.put(fileHash, previousPath);
      }

      if (!visibleFiles.containsKey(fileHash)) {
        Path internalPath = fileDirectory.get().resolve(fileHash.toString());
        copyFileToFileDirectory(file, fileHash);
        visibleFiles.put(fileHash, internalPath);
      }

    }
  }

  @Override
  public FileContent pushFileAndGetFileContent(Path file) throws IOException {
    checkIsInitialized();
    final FileContent fileContent;
    // Hashing, pushing and reading happen under one lock, so no concurrent removal can drop the
    // entry between the push and getFileContent. Intrinsic locks are reentrant, so the nested
    // synchronized blocks do not deadlock.
    synchronized (visibleFiles) {
      HashCode fileHash = HashUtils.hashFile(file);
      pushFile(file, fileHash);
      assert visibleFiles.containsKey(fileHash);
      fileContent = this.getFileContent(fileHash);
    }

    return fileContent;
  }

  private Path copyFileToFileDirectory(Path source, HashCode fileHash) throws IOException {
    Path target = fileDirectory.get().resolve(fileHash.toString());
    // A file already present under this hash but missing from visibleFiles makes this throw
    // IllegalStateException rather than be reused.
    Preconditions.checkState(!Files.exists(target));
    Files.copy(source, target);
    assert Files.exists(target);
    return target;
  }

  @Override
  public void removeFile(HashCode fileHash) {
    checkIsInitialized();
    synchronized (visibleFiles) {
      // Unknown hashes are ignored silently, whereas getAndRemoveFile throws for them.
      if(visibleFiles.containsKey(fileHash)) {
        this.removeFileFromStorage(fileHash);
      }
    }
  }

  @Override
  public FileContent getAndRemoveFile(HashCode fileHash) throws FileUnknownException {
    checkIsInitialized();
    Preconditions.checkNotNull(fileHash);
    FileContent file;

    synchronized (visibleFiles) {
      if (!visibleFiles.containsKey(fileHash)) {
        throw new FileUnknownException("File with hash " + fileHash + " is unknown.");
      } else {
        try {
          // Reading first puts the content into the cache, so removeFileFromStorage defers
          // deletion. The file stays on disk until the returned object is collected.
          file = this.getFileContent(fileHash);
          removeFileFromStorage(fileHash);
        } catch (IOException e) {
          //Thrown if the file has changed
          throw new FileUnknownException(e.getMessage());
        }
      }
    }
    return file;
  }

  private void removeFileFromStorage(HashCode fileHash) {
    // The cache holds its values weakly, so null means no cached object for this hash is still
    // strongly reachable, or none was ever made. In that case the file can be deleted right away.
    FileContent fileContent = createdFileContents.get(fileHash);
    if (fileContent == null) {
      synchronized (visibleFiles) {
        Path file = visibleFiles.remove(fileHash);
        this.removeFileFromFileDirectory(file);
      }
    } else {
      synchronized (invisibleFiles) {
        // Here a FileContent is still alive, so the file is only hidden. The phantom reference is
        // enqueued once that object is collected, and the map tells the deleter which hash to look
        // up.
        Path file = visibleFiles.remove(fileHash);
        invisibleFiles.put(fileHash, file);
        PhantomReference<FileContent> reference = new PhantomReference<>(fileContent, filesToDelete);
        filesWaitingForDeleting.put(reference, fileHash);
      }
    }
  }

  private void removeFileFromFileDirectory(Path filePath) {
    try {
      // Failures are only logged. By this point the entry has already left visibleFiles or
      // invisibleFiles.
      Files.delete(filePath);
    } catch (IOException e) {
      logger.logf(Level.WARNING, "%s: Cannot remove %s from file storage: %s", e.getClass().getSimpleName(), filePath, e.getMessage());
    }
  }

  @Override
  public FileContent getFile(final HashCode fileHash) throws FileUnknownException {
    checkIsInitialized();
    Preconditions.checkNotNull(fileHash);
    FileContent fileContent;

    synchronized (visibleFiles) {

      if (!visibleFiles.containsKey(fileHash)) {
        throw new FileUnknownException("File with hash " + fileHash + " is unknown.");
      } else {
        try {
          fileContent = this.getFileContent(fileHash);
        } catch (IOException e) {
          //Thrown if the file has changed
          throw new FileUnknownException(e.getMessage());
        }
      }
    }

    return fileContent;
  }

  private FileContent getFileContent(final HashCode fileHash) throws IOException {
    // A cache hit skips both the disk read and the hash check below.
    FileContent cachedFileContent = createdFileContents.get(fileHash);
    if (cachedFileContent != null) {
      return cachedFileContent;
    }

    Path file = visibleFiles.get(fileHash);
    // Checked only when assertions are enabled.
    assert Files.exists(file);

    FileContent newFileContent = FileUtils.getFileContent(file);
    // Re-hashing the content detects a file that was changed on disk. The entry is dropped through
    // removeFile, and the IOException becomes a FileUnknownException in getFile and
    // getAndRemoveFile.
    if (!newFileContent.getFileHash().equals(fileHash)) {
      this.removeFile(fileHash);
      throw new IOException("File " + file + " has changed.");
    }
    // The new object is cached weakly, so it stays in the cache only while a caller holds it.
    createdFileContents.put(fileHash, newFileContent);
    return newFileContent;
  }

  @Override
  public boolean isFileKnown(HashCode fileHash) {
    // Reads only the synchronized map and performs no initialization check.
    return visibleFiles.containsKey(fileHash);
  }

  @Override
  public boolean isEmpty() {
    checkIsInitialized();
    return visibleFiles.isEmpty();
  }

  private void checkIsInitialized() {
    Preconditions.checkState(fileDirectory.isPresent(), "%s must be initialized before calling this method.", getClass());
  }

  private class FileDeleter implements Runnable {

    /**
     * Volatile so that the loop sees a stop called from another thread.
     */
    private volatile boolean stopped = false;

    private final Thread thread;

    public FileDeleter() {
      this.thread = new Thread(this);
      this.thread.setName("ClientFileStorage-FileDeleter");
    }

    public void start() {
      this.thread.start();
    }

    public void stop() {
      logger.logf(Level.INFO, "Stopping the file storage's file deleter thread.");

      this.stopped = true;
      // The interrupt wakes the thread blocked in ReferenceQueue.remove. Its InterruptedException
      // is swallowed, and the loop condition then sees stopped.
      this.thread.interrupt();
    }

    @Override
    public void run() {
      while(!stopped) {
        try {
          processNextReference();
        } catch (InterruptedException e) {
          //ignored
        }
      }
      logger.logf(Level.FINE, "Stopped the file storage's file deleter thread.");
    }

    private void processNextReference() throws InterruptedException {
      // Blocks until a FileContent registered in removeFileFromStorage becomes phantom reachable.
      Reference<? extends FileContent> reference = filesToDelete.remove();
      HashCode hash = filesWaitingForDeleting.remove(reference);
      synchronized (invisibleFiles) {
        // This is null when the hash was pushed again and made visible in the meantime, so that
        // file is kept.
        Path fileToDelete = invisibleFiles.remove(hash);
        if(fileToDelete != null) {
          removeFileFromFileDirectory(fileToDelete);
        }
      }
    }

  }


}
