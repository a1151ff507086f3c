/*
 * Extends the client storage tests with a check that content pushed straight from memory, with no
 * file on disk, can be fetched back by its hash.
 */
package org.meldevio.verifiercloud.client.files;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public abstract class WebClientFileStorageTestBase extends ClientFileStorageTestBase {

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected abstract WebClientFileStorage getClientFileStorageInstance() throws IOException, PermanentStorageException;

  @Test
  public void testPushFileContent() throws IOException, FileUnknownException, PermanentStorageException {
    WebClientFileStorage fileStorage = getClientFileStorageInstance();
    FileContent fileContent = DefaultFileContent.fromString("Some test bytes");
    fileStorage.pushFile(fileContent);
    Assert.assertEquals(fileContent, fileStorage.getAndRemoveFile(fileContent.getFileHash()));
  }
}
