/*
 * Runs the shared file storage tests against BufferingMasterFileStorage and adds checks of how it
 * passes files to the storage below it. Reads are answered from the buffer at once, while writes
 * below happen on another thread. The tests therefore poll with waitUntil instead of expecting a
 * write to be finished when addFile returns.
 */
package org.meldevio.verifiercloud.master.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.meldevio.verifiercloud.global.file_storage.AbstractFileStorageTestBase;
import org.meldevio.verifiercloud.global.file_storage.FileStorage;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class BufferingMasterFileStorageTest extends AbstractFileStorageTestBase {

  private final MemoryLogger logger = new MemoryLogger();

  @Override
  public BufferingMasterFileStorage getInstance() {
    return new BufferingMasterFileStorage(logger);
  }

  /**
   * The storage must be initialized with the working directory before it is used.
   */
  @Override
  public FileStorage<HashCode> getIndexedInstance(Path baseWorkingDir) throws IOException {
    BufferingMasterFileStorage storage = getInstance();
    storage.initializeFileStorage(baseWorkingDir);
    return storage;
  }

  /**
   * ForwardingMasterFileStorage is the unbuffered storage the shared tests compare against.
   */
  @Override
  public FileStorage<?> getNonBufferedInstance() {
    return new ForwardingMasterFileStorage(logger);
  }

  /** The storage below the buffer, counting writes and failing them when asked. */
  private class CountingStorage extends ForwardingMasterFileStorage {
    /**
     * Counted before the fail check, so failed attempts count too. It is atomic because the buffer
     * writes from another thread, and fail is volatile so that the writing thread sees the test's
     * changes.
     */
    final AtomicInteger writes = new AtomicInteger();
    volatile boolean fail;

    CountingStorage() {
      super(logger);
    }

    @Override
    public HashCode addFile(FileContent fileContent) throws IOException {
      writes.incrementAndGet();
      if (fail) {
        throw new IOException("disk full");
      }
      return super.addFile(fileContent);
    }
  }

  @Test
  public void fileIsServedAtOnceAndWrittenOnceBelow() throws Exception {
    CountingStorage below = new CountingStorage();
    BufferingMasterFileStorage storage = new BufferingMasterFileStorage(logger, below);
    storage.initializeFileStorage(getTemporaryWorkingFolder());
    FileContent content = createFileContent("run input");

    // Adding equal content twice in a row must lead to a single write below, while the buffer can
    // return the content at once.
    HashCode hash = storage.addFile(content);
    storage.addFile(createFileContent("run input"));
    assertEquals(content.getContent(), storage.getFileContent(hash).getContent());

    waitUntil(below, 1);
    // A hash already stored below is not written again.
    storage.addFile(content);
    // The sleep gives any further write time to happen before the count is checked.
    Thread.sleep(100);
    assertEquals(1, below.writes.get());
    assertTrue(below.isFileKnown(hash));
  }

  @Test
  public void failedWriteIsDroppedAndWrittenAgainByALaterAdd() throws Exception {
    CountingStorage below = new CountingStorage();
    below.fail = true;
    BufferingMasterFileStorage storage = new BufferingMasterFileStorage(logger, below);
    storage.initializeFileStorage(getTemporaryWorkingFolder());
    FileContent content = createFileContent("written later");

    HashCode hash = storage.addFile(content);
    // After the failed write the buffering storage no longer knows the hash either, so the failed
    // entry was dropped rather than kept.
    waitUntil(below, 1);
    Thread.sleep(100);
    assertFalse(storage.isFileKnown(hash));

    below.fail = false;
    // Adding the same content again starts a new write, which now succeeds.
    storage.addFile(content);
    waitUntil(below, 2);
    assertTrue(below.isFileKnown(hash));
  }

  private static void waitUntil(CountingStorage below, int writes) throws InterruptedException {
    // Polls up to 100 times, every 20 ms, so for about two seconds, then requires exactly the
    // expected count, so an extra write also fails the test.
    for (int i = 0; i < 100 && below.writes.get() < writes; i++) {
      Thread.sleep(20);
    }
    assertEquals(writes, below.writes.get());
  }
}
