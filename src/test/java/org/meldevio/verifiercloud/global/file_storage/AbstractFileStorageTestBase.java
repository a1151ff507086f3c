/*
 * Shared JUnit tests for FileStorage implementations: each test gets a fresh temporary directory
 * that is removed afterwards with an external rm -r, and subclasses supply instances through three
 * factory methods. The tests cover use before initialization, adding a file and finding it by
 * hash, and finding a file again through a second, indexed instance over the same directory.
 */
package org.meldevio.verifiercloud.global.file_storage;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.processes.ProcessExecutor;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public abstract class AbstractFileStorageTestBase {

  private Path temporaryWorkingFolder;

  protected Path getTemporaryWorkingFolder() {
    return this.temporaryWorkingFolder;
  }

  @Before
  public void setUp() throws Exception {
    this.temporaryWorkingFolder =
        Files.createTempDirectory("vcloud-test-AbstractFileStorageTestBase");
  }

  @After
  public void tearDown() throws Exception {
    ProcessExecutor pe = new ProcessExecutor(new MemoryLogger());
    // Removes the whole temporary tree, including the files folder created by the storage.
    pe.executeProcess("rm -r " + this.temporaryWorkingFolder);
  }

  @Test(expected = IllegalStateException.class)
  public void forgetInitialization() throws Exception {
    // initializeFileStorage is not called, so addFile must fail its state check with
    // IllegalStateException.
    FileStorage<HashCode> fileStorage = this.getInstance();
    FileContent fileContent = this.createFileContent("some content");
    fileStorage.addFile(fileContent);
  }

  @Test
  public void addAndTest() throws Exception {
    FileStorage<HashCode> fileStorage = this.getInstance();
    fileStorage.initializeFileStorage(this.temporaryWorkingFolder);
    FileContent fileContent = this.createFileContent("some content");
    HashCode fileHash = fileStorage.addFile(fileContent);

    Assert.assertTrue(fileStorage.isFileKnown(fileHash));
  }

  @Test
  public void initializationAndIndexing() throws Exception {
    // The first instance writes the file to disk; the second one, built over the same folder, can
    // only know the hash by indexing what is already there.
    FileStorage<?> fileStorage1 = this.getNonBufferedInstance();
    fileStorage1.initializeFileStorage(this.temporaryWorkingFolder);
    FileContent fileContent = this.createFileContent("some content");
    HashCode fileHash = fileContent.getFileHash();
    fileStorage1.addFile(fileContent);

    FileStorage<HashCode> fileStorage2 = this.getIndexedInstance(this.temporaryWorkingFolder);
    Assert.assertTrue(fileStorage2.isFileKnown(fileHash));
  }

  public abstract FileStorage<HashCode> getInstance() throws IOException;

  /**
   * The returned instance must already be initialized on baseWorkingDir and have indexed its
   * files, because the test calls isFileKnown on it directly.
   */
  public abstract FileStorage<HashCode> getIndexedInstance(Path baseWorkingDir) throws IOException;

  public abstract FileStorage<?> getNonBufferedInstance();

  protected FileContent createFileContent(String string) {
    return DefaultFileContent.fromString(string);
  }
}
