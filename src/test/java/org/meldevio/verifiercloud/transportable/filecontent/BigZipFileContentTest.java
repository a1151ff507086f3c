/*
 * Runs the file-content base tests on BigZipFileContent made from a source file in its non-lazy
 * mode, and checks a lazy one. The lazy content is stored uncompressed, with its representation as
 * large as the file and named with two tokens. It is compressed for Java serialization, so the
 * receiving side writes a zip representation named with the plain length and reads back to the
 * same bytes.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.FileUtils;

public class BigZipFileContentTest extends FileContentTestBase {

  @Override
  protected FileContent createFileContent() throws IOException {
    return createFileContent("big zip file content");
  }

  @Override
  protected FileContent createFileContent(String content) throws IOException {
    return createFileContent(content.getBytes(Charsets.UTF_8));
  }

  @Override
  protected FileContent createFileContent(byte[] content) throws IOException {
    // Passing false builds the non-lazy form that the base tests run on.
    return BigZipFileContent.fromPath(writeSource(content), false);
  }

  @Override
  protected FileContent createFileFromRepresentation(Path file)
      throws IOException, CorruptedFileException {
    return BigZipFileContent.fromRepresentation(file, false);
  }

  private Path writeSource(byte[] content) throws IOException {
    return Files.write(getPathToTempDir().resolve("source-" + UUID.randomUUID()), content);
  }

  @Test
  public void testLazyContentIsSentCompressed() throws Exception {
    // "lazy " is 5 bytes, so 2000 repeats give 10000 bytes of highly repetitive text that
    // compresses well.
    byte[] text = Strings.repeat("lazy ", 2000).getBytes(Charsets.UTF_8);
    FileContent lazy = BigZipFileContent.fromPath(writeSource(text), true);
    // Representation size equals file size, showing nothing was compressed yet.
    Assert.assertEquals(lazy.getFileSize(), lazy.getRepresentationSize());
    // Stored uncompressed, so the representation has the plain two-token name.
    Path plain = lazy.writeRepresentationToPath(
        Files.createDirectory(getPathToTempDir().resolve("plain")));
    Assert.assertEquals(2, AbstractFileContent.getFileNameTokens(plain).size());
    // Reading the plain representation back gives a content equal to the lazy one.
    Assert.assertEquals(lazy, BigZipFileContent.fromRepresentation(plain, false));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(lazy);
    }
    // The whole serialized object must be under 10000 / 10 = 1000 bytes, far below the text's own
    // length.
    Assert.assertTrue(bytes.size() < text.length / 10);
    FileContent received;
    try (ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      received = (FileContent) in.readObject();
    }
    Path zipped = received.writeRepresentationToPath(
        Files.createDirectory(getPathToTempDir().resolve("zipped")));
    // The received side's representation ends in "_10000.zip": the plain length is the last token
    // and the zip extension follows.
    Assert.assertTrue(zipped.toString().endsWith("_" + text.length + ".zip"));
    // FileUtils chooses the reader from the file name, and the content it reads equals the lazy
    // original.
    Assert.assertEquals(lazy, FileUtils.getFileContentFromRepresentation(zipped, false));
    Assert.assertArrayEquals(text, received.getContentAsByteSource().read());
  }
}
