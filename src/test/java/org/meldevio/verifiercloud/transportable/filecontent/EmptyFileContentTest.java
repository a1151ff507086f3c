/*
 * Checks EmptyFileContent: it equals, and hashes like, zero-length contents of other kinds,
 * reports zero size and no bytes, and its representation file reads back through both its own
 * reader and FileUtils. A file with another name, or with bytes under the right name, is rejected.
 * Each test works in a temporary directory of its own, made before and deleted after it.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Charsets;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * FileContentTestBase needs contents with text, which an empty file cannot hold; the rules of the
 * empty file are tested here.
 */
public class EmptyFileContentTest {

  private Path dir;

  @Before
  public void setUp() throws Exception {
    // A new temporary directory for each test, so representation files from one test never meet
    // another.
    dir = Files.createTempDirectory("vcloud-test-EmptyFileContentTest");
  }

  @After
  public void tearDown() throws Exception {
    // Removes the directory along with any representation files a test wrote into it.
    FileUtils.deleteDirectory(dir, LoggerBuilder.create().build());
  }

  @Test
  public void testEqualToEveryEmptyContent() throws Exception {
    EmptyFileContent empty = new EmptyFileContent();
    // Zero-length contents made by other kinds, bytes for DefaultFileContent and an empty string
    // for ZipFileContent, all equal the empty content.
    Assert.assertEquals(empty, DefaultFileContent.fromBytes(new byte[0]));
    Assert.assertEquals(empty, ZipFileContent.fromString(""));
    // A single space is one byte long and so is not empty.
    Assert.assertNotEquals(empty, DefaultFileContent.fromString(" "));
    // The hash codes agree as well, so hash-based sets and maps treat the empty contents as one.
    Assert.assertEquals(DefaultFileContent.fromBytes(new byte[0]).hashCode(), empty.hashCode());
    Assert.assertEquals(MemoryUnit.zero(), empty.getFileSize());
    Assert.assertEquals(0, empty.getContentAsByteSource().read().length);
  }

  @Test
  public void testRepresentation() throws Exception {
    // Writes the representation into dir and returns the path of the created file.
    Path file = new EmptyFileContent().writeRepresentationToPath(dir);
    Assert.assertEquals(new EmptyFileContent(), EmptyFileContent.fromRepresentation(file));
    // FileUtils recognises the empty representation from its file alone and reads back an equal
    // content.
    Assert.assertEquals(new EmptyFileContent(), FileUtils.getFileContentFromRepresentation(file, false));

    // "empty_0" is an empty file too, but its name is not the one the empty content writes, so it
    // counts as corrupted.
    Path otherName = Files.createFile(dir.resolve("empty_0"));
    try {
      EmptyFileContent.fromRepresentation(otherName);
      Assert.fail();
    } catch (CorruptedFileException expected) {
    }
    // Now the name is right but the file holds a byte, and this is reported as
    // IllegalArgumentException, not as corruption.
    Files.write(file, "x".getBytes(Charsets.UTF_8));
    try {
      EmptyFileContent.fromRepresentation(file);
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
