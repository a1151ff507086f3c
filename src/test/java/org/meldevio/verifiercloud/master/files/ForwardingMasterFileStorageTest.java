/*
 * Checks a master-side file storage against the shared storage tests, then adds two checks that
 * span a restart. getInstance gives a fresh, uninitialized storage, and getIndexedInstance also
 * initializes it over a working folder. Two instances over the same folder therefore share
 * whatever the first one wrote to disk. The second test alters a stored file on disk and expects
 * the next indexing to forget its hash and delete the file.
 */
package org.meldevio.verifiercloud.master.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.meldevio.verifiercloud.global.file_storage.AbstractFileStorageTestBase;
import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.file_storage.FileStorage;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class ForwardingMasterFileStorageTest extends AbstractFileStorageTestBase {

  @Override
  public ForwardingMasterFileStorage getInstance() {
    // Each call builds a new storage, and getNonBufferedInstance hands out the same kind of
    // instance.
    return new ForwardingMasterFileStorage(new MemoryLogger());
  }

  @Override
  public ForwardingMasterFileStorage getIndexedInstance(Path baseWorkingDir) throws IOException {
    ForwardingMasterFileStorage storage = getInstance();
    // Initializing over the folder is what lets a later instance find content that an earlier one
    // stored there.
    storage.initializeFileStorage(baseWorkingDir);
    return storage;
  }

  @Override
  public FileStorage<?> getNonBufferedInstance() {
    return getInstance();
  }

  @Test
  public void storedContentIsReadBackAfterRestartAndUnknownHashFails() throws Exception {
    FileContent content = createFileContent("int main() { return 0; }");
    // The first instance is only used to write the content and is then dropped.
    getIndexedInstance(getTemporaryWorkingFolder()).addFile(content);

    // The second instance can only answer from what is on disk, since it never saw addFile.
    ForwardingMasterFileStorage restarted = getIndexedInstance(getTemporaryWorkingFolder());
    assertEquals(content.getContent(),
        restarted.getFileContent(content.getFileHash()).getContent());

    try {
      // The hash belongs to content that was never added, so the lookup must throw
      // FileNotAvailableException; fail() is reached only if it returns.
      restarted.getFileContent(createFileContent("other").getFileHash());
      fail();
    } catch (FileNotAvailableException expected) {
    }
  }

  @Test
  public void truncatedFileIsDroppedWhenIndexing() throws Exception {
    FileContent content = createFileContent("some content that gets damaged");
    getIndexedInstance(getTemporaryWorkingFolder()).addFile(content);
    Path stored;
    // Only one file was added, so the first regular file under "files" is that content;
    // try-with-resources closes the walk stream.
    try (Stream<Path> files = Files.walk(getTemporaryWorkingFolder().resolve("files"))) {
      stored = files.filter(Files::isRegularFile).findFirst().get();
    }
    // Appending one byte leaves a file whose bytes no longer match the content that was added.
    Files.write(stored, new byte[] {1}, StandardOpenOption.APPEND);

    HashCode hash = content.getFileHash();
    // Indexing again must report the hash as unknown, and the file must be gone from disk.
    assertFalse(getIndexedInstance(getTemporaryWorkingFolder()).isFileKnown(hash));
    assertFalse(Files.exists(stored));
  }
}
