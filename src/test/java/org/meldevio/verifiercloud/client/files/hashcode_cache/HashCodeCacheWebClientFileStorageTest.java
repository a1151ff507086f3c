/*
 * Runs the shared web-client storage tests against the hash-cache storage backed by a
 * temporary-directory store, and checks that cleanup ends its use. Each instance made through the
 * factory is remembered so that the after-test hook cleans it up. The back end keeps its file
 * copies until that cleanup.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.files.WebClientFileStorage;
import org.meldevio.verifiercloud.client.files.WebClientFileStorageTestBase;
import org.meldevio.verifiercloud.client.files.in_tmp_dir.TmpDirClientFileStorage;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class HashCodeCacheWebClientFileStorageTest extends WebClientFileStorageTestBase {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Storages that still need cleaning up after each test.
   */
  private final List<HashCodeCacheWebClientFileStorage> started = Lists.newArrayList();

  @Override
  protected WebClientFileStorage getClientFileStorageInstance() throws IOException, PermanentStorageException {
    HashCodeCacheWebClientFileStorage storage = new HashCodeCacheWebClientFileStorage(
        new DummyHashCodeCache(), new TmpDirClientFileStorage(tmp.getRoot().toPath(), new MemoryLogger()));
    storage.initialize();
    started.add(storage);
    return storage;
  }

  @After
  public void stopStorages() throws IOException {
    for (HashCodeCacheWebClientFileStorage storage : started) {
      storage.cleanup();
    }
  }

  @Test
  public void cleanupAlsoStopsTheBackEnd() throws Exception {
    HashCodeCacheWebClientFileStorage storage = (HashCodeCacheWebClientFileStorage) getClientFileStorageInstance();
    FileContent content = DefaultFileContent.fromString("web input");
    storage.pushFile(content);
    Assert.assertTrue(storage.isFileKnown(content.getFileHash()));
    // Taken out of the list so the hook does not clean it up a second time.
    started.remove(storage);
    storage.cleanup();
    try {
      // After cleanup, any push must throw IllegalStateException.
      storage.pushFile(tmp.newFile("late").toPath());
      Assert.fail("push after cleanup");
    } catch (IllegalStateException expected) {
    }
  }
}
