/*
 * Checks the file helpers against a fresh temporary directory for each test. Three things are
 * tested: which kind of FileContent is chosen for a path, reading a written representation back,
 * and recursive listing and deleting. setUp creates the directory and tearDown removes it with the
 * same deleteDirectory helper that the last test exercises. Every file a test creates through
 * write therefore lives under that directory and is cleaned up after the test.
 */
package org.meldevio.verifiercloud.global.util;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.transportable.filecontent.BigZipFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.filecontent.ZipFileContent;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class FileUtilsTest {

  /**
   * Shared by tearDown and the deleting test, both of which pass it to deleteDirectory.
   */
  private final Logger logger = LoggerBuilder.create().build();
  private Path dir;

  @Before
  public void setUp() throws IOException {
    dir = Files.createTempDirectory("vcloud-test-FileUtilsTest");
  }

  @After
  public void tearDown() throws IOException {
    FileUtils.deleteDirectory(dir, logger);
  }

  /**
   * Resolves the name below the test directory and creates any missing parent directories, so
   * nested names such as sub/deeper/b work. It writes the content as UTF-8 and returns the file's
   * path.
   */
  private Path write(String name, String content) throws IOException {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    return Files.write(file, content.getBytes(Charsets.UTF_8));
  }

  @Test
  public void testContentTypeFollowsEndingAndSize() throws IOException {
    // An empty file yields EmptyFileContent. Small text files are zipped, including a name that
    // starts with a dot and has no other ending.
    Assert.assertTrue(FileUtils.getFileContent(write("empty.txt", "")) instanceof EmptyFileContent);
    Assert.assertTrue(FileUtils.getFileContent(write("a.c", "int x;")) instanceof ZipFileContent);
    Assert.assertTrue(FileUtils.getFileContent(write(".bashrc", "x")) instanceof ZipFileContent);
    // Already compressed formats are kept as they are, even when empty.
    Assert.assertTrue(FileUtils.getFileContent(write("a.tar.gz", "")) instanceof DefaultFileContent);

    // setLength gives the file a length of 25 MB without the test writing its bytes. At this size
    // the content switches to BigZipFileContent, and getFileSize must still report the full
    // length.
    Path big = dir.resolve("big.log");
    try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
      file.setLength(MemoryUnit.megabyte(25).toByte());
    }
    FileContent bigContent = FileUtils.getFileContent(big);
    Assert.assertTrue(bigContent instanceof BigZipFileContent);
    Assert.assertEquals(MemoryUnit.megabyte(25), bigContent.getFileSize());
  }

  @Test
  public void testRepresentationIsReadBackAsItsType() throws Exception {
    // Each content writes its representation into this directory, and reading the returned path
    // back must give an equal object of the same class. A change to one representation format
    // therefore has to be matched in getFileContentFromRepresentation.
    Path representations = Files.createDirectory(dir.resolve("representations"));
    FileContent[] contents = {
        new EmptyFileContent(),
        DefaultFileContent.fromString("plain"),
        ZipFileContent.fromString("zipped")};
    for (FileContent content : contents) {
      Path file = content.writeRepresentationToPath(representations);
      FileContent readBack = FileUtils.getFileContentFromRepresentation(file, false);
      Assert.assertEquals(content.getClass(), readBack.getClass());
      Assert.assertEquals(content, readBack);
    }
  }

  @Test
  public void testListingAndDeleting() throws IOException {
    Path a = write("a", "12");
    Path b = write("sub/deeper/b", "345");
    // The listing holds only the two files, not dir, sub or sub/deeper, and it reaches any depth.
    Assert.assertEquals(ImmutableSet.of(a, b), ImmutableSet.copyOf(FileUtils.recursiveFileList(dir)));

    // Deleting twice shows that an already missing file is not an error.
    FileUtils.deleteFileIfItExists(a);
    FileUtils.deleteFileIfItExists(a);
    Assert.assertFalse(Files.exists(a));

    Path sub = dir.resolve("sub");
    // deleteDirectory returns the total size it removed. Only b, with its three bytes, is below
    // sub, so the result is 3 bytes.
    Assert.assertEquals(MemoryUnit.bytes(3), FileUtils.deleteDirectory(sub, logger));
    Assert.assertFalse(Files.exists(sub));
  }
}
