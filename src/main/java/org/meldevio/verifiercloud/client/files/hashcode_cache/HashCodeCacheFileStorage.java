/*
 * Wraps a back-end file storage with two caches: a persistent hash cache mapping file paths to
 * hashes, and an in-memory map from hashes to file contents. Pushes check the hash cache first and
 * otherwise let the back end read the file. Retrievals are served from the content map, which
 * loads misses from the back end. initialize must run before pushFile, cleanup ends that state and
 * writes the hash cache, and the hash cache is also written whenever a removal leaves the back end
 * empty.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashCode;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.meldevio.verifiercloud.client.files.BackEndClientFileStorage;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class HashCodeCacheFileStorage implements ClientFileStorage {
  private final AtomicBoolean initialized = new AtomicBoolean(false);

  private final HashCodeCache cache;
  private final BackEndClientFileStorage fileStorage;

  /**
   * Values are soft references, so contents can be collected under memory pressure; a later get
   * then reloads them through the back end's getFile.
   */
  private final LoadingCache<HashCode, FileContent> fileCache;

  @Inject
  public HashCodeCacheFileStorage(HashCodeCache pCache, BackEndClientFileStorage pFileStorage) {
    this.cache = checkNotNull(pCache);
    this.fileStorage = checkNotNull(pFileStorage);

    this.fileCache = CacheBuilder.newBuilder().softValues()
        .build(new CacheLoader<HashCode, FileContent>() {

          @Override
          public FileContent load(HashCode pKey) throws Exception {
            return HashCodeCacheFileStorage.this.fileStorage.getFile(pKey);
          }
        });
  }

  @Override
  public void initialize() throws PermanentStorageException, IOException {
    cache.initialize();
    fileStorage.initialize();

    // Set only after both initializations return; if either throws, pushFile keeps refusing work.
    initialized.set(true);
  }

  @Override
  public boolean isFileKnown(HashCode pFileHash) {
    return fileStorage.isFileKnown(pFileHash);
  }

  @Override
  public FileContent getFile(HashCode pFileHash) throws FileUnknownException {
    checkNotNull(pFileHash);

    try {
      FileContent fileContent = fileCache.get(pFileHash);
      return fileContent;
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof FileUnknownException) {
        throw (FileUnknownException) cause;
      } else {
        throw new RuntimeException(e.getCause());
      }
    }
  }

  @Override
  public HashCode pushFile(Path pFile) throws IOException {
    Preconditions.checkState(initialized.get(), "File storage is not initialized.");
    // The hash cache is keyed by absolute path, so a relative path and its absolute form share one
    // entry.
    pFile = checkNotNull(pFile.toAbsolutePath());
    HashCode fileHash;

    // With a recorded hash the back end only registers the path under it, and the file is not read
    // here.
    if (cache.isHashCodeKnown(pFile)) {
      fileHash = cache.getHashCode(pFile);
      fileStorage.pushFile(pFile, fileHash);
    } else {
      // Otherwise the back end reads and hashes the file once, and its content primes the content
      // map so an immediate getFile needs no second read.
      FileContent fileContent = fileStorage.pushFileAndGetFileContent(pFile);
      fileHash = fileContent.getFileHash();
      fileCache.put(fileHash, fileContent);

      cache.addHashCode(pFile, Files.getLastModifiedTime(pFile), fileHash);
    }

    return fileHash;
  }

  @Override
  public FileContent getAndRemoveFile(HashCode pFileHash) throws FileUnknownException {
    checkNotNull(pFileHash);

    FileContent fileContent;

    // The back-end entry is removed in the finally block even when the load throws, but the
    // content map is only invalidated on success.
    try {
      fileContent = fileCache.get(pFileHash);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof FileUnknownException) {
        throw (FileUnknownException) cause;
      } else {
        throw new RuntimeException(e.getCause());
      }
    } finally {
      fileStorage.removeFile(pFileHash); // Ensure file is removed
    }
    fileCache.invalidate(pFileHash);

    writeCacheIfEmpty();

    return fileContent;
  }

  @Override
  public void removeFile(HashCode pFileHash) {
    fileStorage.removeFile(pFileHash);

    writeCacheIfEmpty();
  }

  protected LoadingCache<HashCode, FileContent> getFileCache() {
    return fileCache;
  }

  public void cleanup() throws IOException {
    // getAndSet(false) makes a second cleanup without a new initialize fail with
    // IllegalStateException, and blocks pushFile afterwards.
    Preconditions.checkState(initialized.getAndSet(false));

    writeCache();
  }

  private void writeCacheIfEmpty() {
    if (fileStorage.isEmpty()) {
      writeCache();
    }
  }

  private void writeCache() {
    // Drop all cached file contents before persisting the hash code cache.
    fileCache.invalidateAll();
    // Runs pending cache maintenance now, so the invalidated entries are discarded immediately
    // rather than on a later access.
    fileCache.cleanUp();

    try {
      cache.writeCache();
    } catch (IOException e) {
      // Made unchecked because removeFile and getAndRemoveFile, which call this, do not declare
      // IOException.
      throw new RuntimeException("Cannot write hashcode cache.", e);
    }
  }
}
