/*
 * Checks DefaultWorkerFileStorage, which keeps input files by content hash under a directory, asks
 * the master for missing ones, and hands out futures of their paths. The master and application
 * service are dynamic proxies, and the master proxy only records the hash of each requestFile
 * call. The tests show that requests go out one at a time and that callers waiting on one hash get
 * the same path. Files written earlier are served again after a new instance indexes the folder.
 */
package org.meldevio.verifiercloud.worker.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.worker.network.MasterConnection;

public class DefaultWorkerFileStorageTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Hashes the storage asked the master for, in order. */
  private final List<HashCode> requested = new CopyOnWriteArrayList<>();

  private DefaultWorkerFileStorage storage;

  @Before
  public void setUp() throws Exception {
    // The storage must be set up on a directory before use; the JUnit temporary folder is removed
    // after each test.
    storage = newStorage();
    storage.initializeFileStorage(tmp.getRoot().toPath());
  }

  private DefaultWorkerFileStorage newStorage() {
    // Every method returns null, which suffices for calls whose result is unused. Only requestFile
    // is observed.
    MasterConnection master = (MasterConnection) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {MasterConnection.class}, (proxy, method, args) -> {
          if (method.getName().equals("requestFile")) {
            // This can run on the storage's writing thread, which is why the list is
            // copy-on-write.
            requested.add((HashCode) args[0]);
          }
          return null;
        });
    // The application service is a stub whose every method returns null.
    ApplicationService worker = (ApplicationService) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ApplicationService.class}, (p, m, a) -> null);
    return new DefaultWorkerFileStorage(master, worker, new MemoryLogger());
  }

  @Test
  public void missingFilesAreRequestedOneAtATime() throws Exception {
    FileContent a = DefaultFileContent.fromString("first input");
    FileContent b = DefaultFileContent.fromString("second input");

    // The calls ask for a, then b, then a again. Only a is requested at first: b must wait its
    // turn, and the second call for a is not sent again.
    CheckedFuture<Path, FileNotAvailableException> a1 = storage.getFile(a.getFileHash());
    storage.getFile(b.getFileHash());
    CheckedFuture<Path, FileNotAvailableException> a2 = storage.getFile(a.getFileHash());
    assertEquals(ImmutableList.of(a.getFileHash()), requested);
    // The future stays open until the content arrives.
    assertFalse(a1.isDone());

    // Adding the content completes both futures for a with the same path.
    storage.addFile(a);
    assertTrue(storage.isFileKnown(a.getFileHash()));
    Path path = a1.checkedGet(5, TimeUnit.SECONDS);
    assertEquals(path, a2.checkedGet(5, TimeUnit.SECONDS));
    assertEquals("first input", new String(Files.readAllBytes(path), Charsets.UTF_8));
    // Stored files are read-and-execute for the owner only, with no write bit.
    assertEquals("r-x------", PosixFilePermissions.toString(Files.getPosixFilePermissions(path)));
    // Only once the first file is written is the next one asked for, by the writing thread.
    for (int i = 0; i < 50 && requested.size() < 2; i++) {
      Thread.sleep(100);
    }
    assertEquals(ImmutableList.of(a.getFileHash(), b.getFileHash()), requested);
  }

  @Test
  public void storedFilesAreServedAtOnceAfterIndexing() throws Exception {
    FileContent a = DefaultFileContent.fromString("kept input");
    storage.addFile(a);
    Path path = storage.getFile(a.getFileHash()).checkedGet(5, TimeUnit.SECONDS);

    // Clearing the list makes only the restarted instance's requests count.
    requested.clear();
    // A second instance on the same folder stands for a restart. indexFiles picks up the file
    // already on disk, so getFile completes at once without asking the master.
    DefaultWorkerFileStorage restarted = newStorage();
    restarted.initializeFileStorage(tmp.getRoot().toPath());
    restarted.indexFiles();
    CheckedFuture<Path, FileNotAvailableException> again = restarted.getFile(a.getFileHash());
    assertTrue(again.isDone());
    assertEquals(path, again.checkedGet());
    assertTrue(requested.isEmpty());
  }
}
