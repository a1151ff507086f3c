/*
 * Checks the storage that keeps pushed files where they lie instead of copying them, so later
 * changes to those files matter. Besides the shared base tests, it shows that a changed, deleted
 * or wrongly hashed file is reported as unknown only when fetched. It also shows that a failed
 * fetch-and-remove still drops the entry.
 */
package org.meldevio.verifiercloud.client.files.in_place;

import com.google.common.hash.HashCode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.files.ClientFileStorageTestBase;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;

public class InPlaceClientFileStorageTest extends ClientFileStorageTestBase {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Override
  protected ClientFileStorage getClientFileStorageInstance() {
    return new InPlaceClientFileStorage();
  }

  @Test
  public void fileChangedOrDeletedAfterPushIsUnknown() throws Exception {
    InPlaceClientFileStorage storage = new InPlaceClientFileStorage();
    Path changed = tmp.newFile("changed").toPath();
    Path deleted = tmp.newFile("deleted").toPath();
    Files.write(changed, "before".getBytes("UTF-8"));
    Files.write(deleted, "gone".getBytes("UTF-8"));
    HashCode changedHash = storage.pushFile(changed);
    HashCode deletedHash = storage.pushFile(deleted);
    // Changing one file and deleting the other after the push makes both stored hashes stale.
    Files.write(changed, "after".getBytes("UTF-8"));
    Files.delete(deleted);

    for (HashCode hash : new HashCode[] {changedHash, deletedHash}) {
      try {
        storage.getAndRemoveFile(hash);
        Assert.fail("file " + hash + " should be unknown");
      } catch (FileUnknownException expected) {
        // The entry is dropped even though reading failed.
        Assert.assertFalse(storage.isFileKnown(hash));
      }
    }
    // Both failed fetches removed their entries, leaving nothing behind.
    Assert.assertTrue(storage.isEmpty());
  }

  @Test(expected = FileUnknownException.class)
  public void wrongGivenHashShowsWhenFetched() throws Exception {
    InPlaceClientFileStorage storage = new InPlaceClientFileStorage();
    // newFile creates an empty file, whose hash differs from that of 'other'.
    Path file = tmp.newFile("file").toPath();
    HashCode otherHash = DefaultFileContent.fromString("other").getFileHash();
    // A hash given by the caller is accepted without reading the file.
    storage.pushFile(file, otherHash);
    Assert.assertTrue(storage.isFileKnown(otherHash));
    // The mismatch shows only here, when the contents are read.
    storage.getFile(otherHash);
  }
}
