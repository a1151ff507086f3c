/*
 * Runs the file-content base tests on ZipFileContent and checks its compressed representation.
 * 3000 bytes of repeated text shrink to under 100, and the file on disk is named from the hash,
 * the compressed size and the plain size, with a zip extension. A file renamed to carry another
 * content's hash is rejected when read back with rehashing.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class ZipFileContentTest extends FileContentTestBase {

  @Override
  protected FileContent createFileContent() throws IOException {
    return ZipFileContent.fromString("zip content");
  }

  @Override
  protected FileContent createFileContent(String content) throws IOException {
    return ZipFileContent.fromString(content);
  }

  @Override
  protected FileContent createFileContent(byte[] content) throws IOException {
    return ZipFileContent.fromFileContent(content);
  }

  @Override
  protected FileContent createFileFromRepresentation(Path file)
      throws IOException, CorruptedFileException {
    return ZipFileContent.fromRepresentation(file, false);
  }

  @Test
  public void testRepresentationIsCompressedAndNamedWithBothSizes() throws Exception {
    // "abc" is 3 bytes, so 1000 repeats give the 3000 bytes checked as file size.
    String text = Strings.repeat("abc", 1000);
    FileContent content = ZipFileContent.fromString(text);
    Assert.assertEquals(MemoryUnit.bytes(3000), content.getFileSize());
    // The text repeats so much that the compressed representation stays under 100 bytes.
    Assert.assertTrue(content.getRepresentationSize().toByte() < 100);

    Path file = content.writeRepresentationToPath(getPathToTempDir());
    // The expected name is the hash, then the compressed size, then the plain size 3000, then
    // ".zip", for example "<hash>_<n>_3000.zip" with n the compressed byte count.
    Assert.assertEquals(String.format("%s_%d_3000.zip", content.getFileHash(),
        content.getRepresentationSize().toByte()), file.getFileName().toString());
    // The file on disk is as long as the reported representation size, so that size counts
    // compressed bytes.
    Assert.assertEquals(content.getRepresentationSize().toByte(), Files.size(file));
    // Reading back with true, which skips rehashing, still yields the original text.
    Assert.assertEquals(text, ZipFileContent.fromRepresentation(file, true).getContent());
  }

  @Test(expected = CorruptedFileException.class)
  public void testRepresentationWithForeignHashIsRejected() throws Exception {
    FileContent content = ZipFileContent.fromString("original");
    Path file = content.writeRepresentationToPath(getPathToTempDir());
    // Swaps the hash of "original" in the name for the hash of "other" and keeps both sizes, so
    // only the hash is wrong; reading with false rehashes and throws CorruptedFileException.
    Path renamed = file.resolveSibling(file.getFileName().toString()
        .replace(content.getFileHash().toString(),
            ZipFileContent.fromString("other").getFileHash().toString()));
    Files.move(file, renamed);
    ZipFileContent.fromRepresentation(renamed, false);
  }
}
