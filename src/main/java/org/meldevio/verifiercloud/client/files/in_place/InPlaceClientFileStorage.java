/*
 * Back-end storage that records only the path of each pushed file under its hash and reads the
 * file again on every retrieval. Each reread is hashed and compared with the requested hash, so a
 * file that was edited, replaced or deleted after its push is reported as unknown instead of
 * yielding different content. The check-then-read sequences lock on the map itself so no other
 * access interleaves with them.
 */
package org.meldevio.verifiercloud.client.files.in_place;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.meldevio.verifiercloud.client.files.BackEndClientFileStorage;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class InPlaceClientFileStorage implements BackEndClientFileStorage {
  /**
   * Collections.synchronizedMap uses the returned map as its lock, which the synchronized blocks
   * below rely on.
   */
  private final Map<HashCode, Path> files = Collections.synchronizedMap(new HashMap<>());

  @Override
  public void initialize() throws PermanentStorageException {
    // Nothing to do
  }

  @Override
  public HashCode pushFile(Path pFile) throws FileNotFoundException, IOException {
    // Only the hash is kept, not the content; a later push with the same hash replaces the stored
    // path.
    HashCode fileHash = HashUtils.hashFile(pFile);

    files.put(fileHash, pFile);

    return fileHash;
  }

  @Override
  public void pushFile(Path pFile, HashCode pFileHash) throws IOException {
    // The given hash is stored without reading the file, so a wrong hash only surfaces when
    // getFile rehashes the content.
    files.put(pFileHash, pFile);
  }

  @Override
  public FileContent pushFileAndGetFileContent(Path pFile) throws IOException {
    FileContent fileContent = FileUtils.getFileContent(pFile);
    files.put(fileContent.getFileHash(), pFile);
    return fileContent;
  }

  @Override
  public boolean isFileKnown(HashCode pFileHash) {
    return files.containsKey(pFileHash);
  }

  @Override
  public FileContent getFile(HashCode pFileHash) throws FileUnknownException {
    checkNotNull(pFileHash);

    FileContent file;

    synchronized (files) {
      if (!files.containsKey(pFileHash)) {
        throw new FileUnknownException("File with hash " + pFileHash + " is unknown.");
      }

      Path filePath = files.get(pFileHash);

      try {
        file = FileUtils.getFileContent(filePath);

        // Example: a file edited after being pushed yields a different hash on reread, so the
        // stale entry is rejected.
        if (!file.getFileHash().equals(pFileHash)) {
          throw new FileUnknownException("File " + filePath + " has changed.");
        }
      } catch (IOException e) {
        // Read failures, such as a deleted file, are reported as FileUnknownException carrying the
        // I/O message.
        throw new FileUnknownException(e.getMessage());
      }
    }

    return file;
  }

  @Override
  public FileContent getAndRemoveFile(HashCode pFileHash) throws FileUnknownException {
    checkNotNull(pFileHash);

    FileContent file;

    synchronized (files) {
      if (!files.containsKey(pFileHash)) {
        throw new FileUnknownException("File with hash " + pFileHash + " is unknown.");
      }

      // The entry is removed before reading, so it is gone even if the read fails or the content
      // changed.
      Path filePath = files.remove(pFileHash);

      try {
        file = FileUtils.getFileContent(filePath);

        if (!file.getFileHash().equals(pFileHash)) {
          throw new FileUnknownException("File " + filePath + " has changed.");
        }
      } catch (IOException e) {
        throw new FileUnknownException(e.getMessage());
      }
    }

    return file;
  }

  @Override
  public void removeFile(HashCode pFileHash) {
    files.remove(checkNotNull(pFileHash));
  }

  @Override
  public boolean isEmpty() {
    // HashCodeCacheFileStorage checks this after removals to decide when to write its hash cache.
    return files.isEmpty();
  }
}
