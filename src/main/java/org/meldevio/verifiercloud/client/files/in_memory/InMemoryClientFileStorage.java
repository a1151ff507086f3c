/*
 * Client file storage that reads each pushed file fully at push time and keeps its content in
 * memory, so later retrievals never touch the disk.
 */
package org.meldevio.verifiercloud.client.files.in_memory;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * Holds full file contents in a HashMap keyed by hash. Every access synchronizes on this
 * instance.
 */
public class InMemoryClientFileStorage implements ClientFileStorage {
  private final Map<HashCode, FileContent> fileCache = Maps.newHashMap();

  /**
   * No setup is required, so pushFile works without a prior call to initialize.
   */
  @Override
  public void initialize() throws PermanentStorageException {
    // Nothing to do
  }

  @Override
  public HashCode pushFile(Path pFile) throws FileNotFoundException, IOException {
    checkNotNull(pFile);

    // The file is read and hashed before taking the lock, so slow disk reads do not block other
    // callers.
    FileContent fileContent = FileUtils.getFileContent(pFile);
    HashCode fileHash = fileContent.getFileHash();

    synchronized (this) {
      // The first content stored for a hash is kept; pushing identical content again only returns
      // the same hash.
      if (!fileCache.containsKey(fileHash)) {
        fileCache.put(fileHash, fileContent);
      }
    }

    return fileHash;
  }

  @Override
  public synchronized boolean isFileKnown(HashCode pFileHash) {
    return fileCache.containsKey(pFileHash);
  }

  @Override
  public synchronized FileContent getFile(HashCode pFileHash) throws FileUnknownException {
    checkNotNull(pFileHash);

    // A missing hash is reported as FileUnknownException instead of returning null.
    if (!fileCache.containsKey(pFileHash)) {
      throw new FileUnknownException("File with hash " + pFileHash.toString() + " not stored.");
    }

    return fileCache.get(pFileHash);
  }

  @Override
  public synchronized FileContent getAndRemoveFile(HashCode pFileHash) throws FileUnknownException {
    checkNotNull(pFileHash);

    if (!fileCache.containsKey(pFileHash)) {
      throw new FileUnknownException("File with hash " + pFileHash.toString() + " not stored.");
    }

    // The entry is gone after this call, so a second call with the same hash throws.
    return fileCache.remove(pFileHash);
  }

  @Override
  public synchronized void removeFile(HashCode pFileHash) {
    // Removing an unknown hash is silently ignored.
    if (fileCache.containsKey(pFileHash)) {
      fileCache.remove(pFileHash);
    }
  }
}
