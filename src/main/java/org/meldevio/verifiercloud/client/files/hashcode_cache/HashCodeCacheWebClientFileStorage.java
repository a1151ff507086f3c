/*
 * Adds to the caching storage a way to accept contents that arrive already read, storing them both
 * in the in-memory content map and in a web back end.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;

import java.io.IOException;

import org.meldevio.verifiercloud.client.files.BackEndWebClientFileStorage;
import org.meldevio.verifiercloud.client.files.WebClientFileStorage;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class HashCodeCacheWebClientFileStorage extends HashCodeCacheFileStorage
    implements WebClientFileStorage {
  /**
   * Kept separately because the parent holds the same back end only under its narrower type.
   */
  private final BackEndWebClientFileStorage fileStorage;

  @Inject
  public HashCodeCacheWebClientFileStorage(HashCodeCache pCache,
      BackEndWebClientFileStorage pFileStorage) {
    super(pCache, pFileStorage);

    this.fileStorage = checkNotNull(pFileStorage);
  }

  @Override
  public void pushFile(FileContent pFileContent) throws IOException {
    getFileCache().put(pFileContent.getFileHash(), pFileContent);
    fileStorage.pushFile(pFileContent);
  }

  @Override
  public void cleanup() throws IOException {
    // The back end is cleaned up first; if it throws, the parent's cleanup and hash-cache write do
    // not run.
    fileStorage.cleanup();

    super.cleanup();
  }
}
