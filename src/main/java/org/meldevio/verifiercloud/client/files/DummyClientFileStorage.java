/*
 * Keeps an in-memory map from hash code to file content that only the constructors fill. pushFile
 * hashes the file on disk and returns that hash without storing anything, so a pushed file is
 * known only if the map already held its hash. Lookups on an unknown hash return a new empty
 * content instead of throwing, and the remove methods delete from the same map.
 */
package org.meldevio.verifiercloud.client.files;

import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * A dummy implementation of a FileStorage. This implementation does not store pushed files;
 * {@link DummyClientFileStorage#pushFile(Path)} only computes the file hash. Unknown files are
 * returned as empty file contents.
 */
public class DummyClientFileStorage implements ClientFileStorage {

  /**
   * Keyed by content hash; nothing in this class adds entries, so its contents come only from the
   * second constructor.
   */
  private final Map<HashCode, FileContent> files;

  public DummyClientFileStorage() {
    files = Maps.newHashMap();
  }

  /**
   * The given map is used as is, not copied, so removals made here also show in the caller's map.
   */
  public DummyClientFileStorage(Map<HashCode, FileContent> files) {
    this.files = files;
  }

  @Override
  public HashCode pushFile(
      final Path file) throws FileNotFoundException, IOException {
    return HashUtils.hashFile(file);
  }

  @Override
  public boolean isFileKnown(final HashCode fileHash) {
    return files.containsKey(fileHash);
  }

  @Override
  public FileContent getFile(final HashCode fileHash) throws FileUnknownException {
    if (isFileKnown(fileHash)) {
      return files.get(fileHash);
    } else {
      return new EmptyFileContent();
    }
  }

  @Override
  public FileContent getAndRemoveFile(final HashCode fileHash) throws FileUnknownException {
    if (isFileKnown(fileHash)) {
      return files.remove(fileHash);
    } else {
      return new EmptyFileContent();
    }
  }

  @Override
  public void initialize() throws PermanentStorageException {
    // Do nothing
  }

  @Override
  public void removeFile(final HashCode fileHash) {
    files.remove(fileHash);
  }
}
