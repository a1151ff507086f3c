/*
 * Abstract JUnit tests that any ClientFileStorage implementation can run by supplying an instance
 * through getClientFileStorageInstance, which each test calls once. setUp creates a fresh
 * temporary directory and tearDown deletes it after every test, pass or fail. Tests write a small
 * file there, push it, and then check the returned hash, retrieval with getFile and
 * getAndRemoveFile, removal, and the exceptions for unknown hashes and missing files.
 */
package org.meldevio.verifiercloud.client.files;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public abstract class ClientFileStorageTestBase {
  private Path tempDir;

  protected abstract ClientFileStorage getClientFileStorageInstance() throws IOException, PermanentStorageException;

  @Before
  public void setUp() throws Exception {
    // The name only sets a prefix; each run gets its own unique directory.
    tempDir = Files.createTempDirectory("vcloud-test-ClientFileStorageTestBase");
    Assert.assertTrue(Files.isDirectory(tempDir));
  }

  @After
  public void tearDown() throws Exception {
    FileUtils.deleteDirectory(tempDir, LoggerBuilder.create().build());
  }

  @Test
  public void testAdd() throws Exception {
    // Create files
    FileContent fileContent = DefaultFileContent.fromBytes("some content".getBytes(Charsets.UTF_8));
    Path filePath = tempDir.resolve("testfile");
    fileContent.writeToPath(filePath);
    // A setup failure here raises IllegalStateException, so it is not mistaken for a failed
    // assertion about the storage.
    Preconditions.checkState(Files.exists(filePath));

    // Write them and read them back in
    ClientFileStorage testStorage = getClientFileStorageInstance();
    HashCode returnedFileHash = testStorage.pushFile(filePath);

    // The hash the storage computes from the file on disk must match the hash of the same bytes
    // held in memory.
    Assert.assertEquals(fileContent.getFileHash(), returnedFileHash);
  }

  @Test
  public void testAddAndRemoveGet() throws Exception {
    // Create files
    FileContent fileContent = DefaultFileContent.fromBytes("some content".getBytes(Charsets.UTF_8));
    Path filePath = tempDir.resolve("testfile");
    fileContent.writeToPath(filePath);
    Preconditions.checkState(Files.exists(filePath));

    // Write them and read them back in
    ClientFileStorage testStorage = getClientFileStorageInstance();
    HashCode returnedFileHash = testStorage.pushFile(filePath);

    FileContent returnedFile = testStorage.getAndRemoveFile(returnedFileHash);
    Assert.assertEquals(fileContent, returnedFile);

    // getAndRemoveFile must both return the content and forget it.
    Assert.assertFalse(testStorage.isFileKnown(returnedFileHash));
  }

  @Test
  public void testGet() throws Exception {
    // Create file
    FileContent fileContent = DefaultFileContent.fromBytes("some content".getBytes(Charsets.UTF_8));
    Path filePath = tempDir.resolve("testfile");
    fileContent.writeToPath(filePath);
    Preconditions.checkState(Files.exists(filePath));

    // Write them and read them back in
    ClientFileStorage testStorage = getClientFileStorageInstance();
    HashCode returnedFileHash = testStorage.pushFile(filePath);

    FileContent returnedFile = testStorage.getFile(returnedFileHash);
    Assert.assertEquals(fileContent, returnedFile);

    // Unlike getAndRemoveFile, getFile must leave the file known.
    Assert.assertTrue(testStorage.isFileKnown(returnedFileHash));
  }

  @Test(expected = FileUnknownException.class)
  public void testRemoveAndGet() throws Exception {
    // Create files
    FileContent fileContent = DefaultFileContent.fromBytes("some content".getBytes(Charsets.UTF_8));
    Path filePath = tempDir.resolve("testfile");
    fileContent.writeToPath(filePath);
    Preconditions.checkState(Files.exists(filePath));

    // Write them and read them back in
    ClientFileStorage testStorage = getClientFileStorageInstance();
    HashCode returnedFileHash = testStorage.pushFile(filePath);

    testStorage.removeFile(returnedFileHash);

    // After removeFile the hash must be unknown, so this call is expected to throw
    // FileUnknownException and end the test.
    testStorage.getAndRemoveFile(returnedFileHash);
  }

  @Test(expected = FileUnknownException.class)
  public void testRemoveFailure() throws Exception {
    FileContent unaddedFile = DefaultFileContent.fromBytes("content".getBytes(Charsets.UTF_8));
    // The hash of bytes that were never pushed must be rejected with FileUnknownException.
    getClientFileStorageInstance().getAndRemoveFile(unaddedFile.getFileHash());
  }

  @Test(expected = IOException.class)
  public void testFileNotFoundException() throws Exception {
    Path fileNotInExistance = tempDir.resolve("does_not_exist");
    Preconditions.checkState(!Files.exists(fileNotInExistance));

    // Any IOException subtype meets the expectation, so a FileNotFoundException or
    // NoSuchFileException from the push passes.
    getClientFileStorageInstance().pushFile(fileNotInExistance);
  }
}
