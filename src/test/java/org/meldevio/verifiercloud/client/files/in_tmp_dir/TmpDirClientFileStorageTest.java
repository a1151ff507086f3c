/*
 * Checks the storage that copies pushed files into its own folder under a root directory and
 * deletes them on cleanup. Each storage made by the factory is listed and cleaned up after the
 * test, while tests that build one directly clean it up themselves. The lifecycle is strict:
 * initialize once, then use, then clean up. Calls outside that window throw IllegalStateException.
 */
package org.meldevio.verifiercloud.client.files.in_tmp_dir;

import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.files.WebClientFileStorage;
import org.meldevio.verifiercloud.client.files.WebClientFileStorageTestBase;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class TmpDirClientFileStorageTest extends WebClientFileStorageTestBase {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<TmpDirClientFileStorage> started = Lists.newArrayList();

  @Override
  protected TmpDirClientFileStorage getClientFileStorageInstance() throws IOException {
    // Any failure of initialize is wrapped in IOException to fit the base class's signature.
    TmpDirClientFileStorage storage = new TmpDirClientFileStorage(tmp.getRoot().toPath(), new MemoryLogger());
    try {
      storage.initialize();
    } catch (Exception e) {
      throw new IOException(e);
    }
    started.add(storage);
    return storage;
  }

  @After
  public void stopStorages() throws IOException {
    for (TmpDirClientFileStorage storage : started) {
      storage.cleanup();
    }
  }

  @Test
  public void keepsOwnCopyUntilCleanup() throws Exception {
    Path source = tmp.newFile("source").toPath();
    Files.write(source, "content".getBytes("UTF-8"));
    TmpDirClientFileStorage storage = new TmpDirClientFileStorage(tmp.getRoot().toPath(), new MemoryLogger());
    storage.initialize();
    HashCode hash = storage.pushFile(source);
    // Deleting the source shows that later reads come from the storage's own copy.
    Files.delete(source);

    Assert.assertEquals(DefaultFileContent.fromString("content"), storage.getFile(hash));
    Path filesDir = tmp.getRoot().toPath().resolve(TmpDirClientFileStorage.FILE_STORAGE_FOLDER_NAME);
    // The single pushed file is the only entry in the storage folder.
    Assert.assertEquals(1, filesDir.toFile().list().length);
    storage.cleanup();
    // Cleanup removes the copy and leaves the folder empty.
    Assert.assertEquals(0, filesDir.toFile().list().length);
  }

  @Test
  public void removedPushedContentComesBackOnPushAgain() throws Exception {
    WebClientFileStorage storage = getClientFileStorageInstance();
    FileContent content = DefaultFileContent.fromString("cached");
    storage.pushFile(content);
    storage.removeFile(content.getFileHash());
    Assert.assertFalse(storage.isFileKnown(content.getFileHash()));
    // The content is still referenced here, so its file is only invisible and is made visible again.
    storage.pushFile(content);
    Assert.assertEquals(content, storage.getFile(content.getFileHash()));
  }

  @Test
  public void usableOnlyBetweenInitializeAndCleanup() throws Exception {
    TmpDirClientFileStorage storage = new TmpDirClientFileStorage(tmp.getRoot().toPath(), new MemoryLogger());
    try {
      storage.pushFile(tmp.newFile("early").toPath());
      Assert.fail("push before initialize");
    } catch (IllegalStateException expected) {
    }
    storage.initialize();
    try {
      // A second initialize throws, as does any use after cleanup.
      storage.initialize();
      Assert.fail("second initialize");
    } catch (IllegalStateException expected) {
    }
    storage.cleanup();
    try {
      storage.isEmpty();
      Assert.fail("use after cleanup");
    } catch (IllegalStateException expected) {
    }
  }
}
