/*
 * Runs the file-content base tests on BigFileContent, which is made from a file on disk, and
 * checks what happens to that file. Writing the original to a target leaves its source in place. A
 * copy received through Java serialization is written to two targets in a row, and the first
 * target still holds the content afterwards.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Charsets;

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

public class BigFileContentTest extends FileContentTestBase {

  @Override
  protected FileContent createFileContent() throws IOException {
    return createFileContent("big file content");
  }

  @Override
  protected FileContent createFileContent(String content) throws IOException {
    return createFileContent(content.getBytes(Charsets.UTF_8));
  }

  @Override
  protected FileContent createFileContent(byte[] content) throws IOException {
    // A random UUID in the name gives every content of a test its own source file; Files.write
    // returns the path it wrote, which goes straight to fromPath.
    Path source = getPathToTempDir().resolve("source-" + UUID.randomUUID());
    return BigFileContent.fromPath(Files.write(source, content));
  }

  @Override
  protected FileContent createFileFromRepresentation(Path file)
      throws IOException, CorruptedFileException {
    return BigFileContent.fromRepresentation(file, false);
  }

  @Test
  public void testDeserializedCopyMovesItsFileWhileTheOriginalKeepsItsSource() throws Exception {
    Path source = getPathToTempDir().resolve("source");
    FileContent original = BigFileContent.fromPath(Files.write(source, "x".getBytes(Charsets.UTF_8)));
    // Writing the original to "first" must leave the source file where it was.
    original.writeToPath(getPathToTempDir().resolve("first"));
    Assert.assertTrue(Files.exists(source));

    // In-memory round trip through Java serialization; closing the output stream flushes it before
    // the bytes are read back.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(original);
    }
    FileContent copy;
    try (ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      copy = (FileContent) in.readObject();
    }
    // The copy is written to "second" and must still yield "x" afterwards.
    Path target = getPathToTempDir().resolve("second");
    copy.writeToPath(target);
    Assert.assertEquals("x", copy.getContent());
    // The received file was moved to the target, so a second write copies from there.
    copy.writeToPath(getPathToTempDir().resolve("third"));
    // After the third write, "second" must still hold "x", so writing again did not take the file
    // away from the earlier target.
    Assert.assertEquals("x", new String(Files.readAllBytes(target), Charsets.UTF_8));
  }
}
