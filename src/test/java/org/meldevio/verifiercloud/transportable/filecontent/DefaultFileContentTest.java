/*
 * Runs the file-content base tests on DefaultFileContent and checks how fromRepresentation handles
 * a file named "hash_length": a hash that does not match the content, a length that does not match
 * the file, and a name with too many tokens. A content mismatch gives CorruptedFileException, a
 * malformed name IllegalArgumentException.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;

public class DefaultFileContentTest extends FileContentTestBase {

  @Override
  protected FileContent createFileContent() throws IOException {
    return DefaultFileContent.fromString("default content");
  }

  @Override
  protected FileContent createFileContent(String content) throws IOException {
    return DefaultFileContent.fromString(content);
  }

  @Override
  protected FileContent createFileContent(byte[] content) throws IOException {
    return DefaultFileContent.fromBytes(content);
  }

  @Override
  protected FileContent createFileFromRepresentation(Path file)
      throws IOException, CorruptedFileException {
    return DefaultFileContent.fromRepresentation(file, false);
  }

  @Test
  public void testCorruptedRepresentations() throws Exception {
    // The hash of "other" differs from the hash of the text written below, so any name built from
    // it lies about the content.
    String hash = HashUtils.getSha1Hash("other".getBytes(Charsets.UTF_8)).toString();
    // "content" is 7 UTF-8 bytes, so "_7" is the right length and only the hash is wrong; with
    // false the content is rehashed and the mismatch is found.
    Path wrongHash = Files.write(getPathToTempDir().resolve(hash + "_7"),
        "content".getBytes(Charsets.UTF_8));
    try {
      DefaultFileContent.fromRepresentation(wrongHash, false);
      Assert.fail();
    } catch (CorruptedFileException expected) {
    }
    // Skipping the rehash trusts the name's hash, but still checks the length.
    Assert.assertEquals(hash, DefaultFileContent.fromRepresentation(wrongHash, true)
        .getFileHash().toString());
    // Here the length token is off by one (8 against 7 bytes), and even with the rehash skipped
    // the file is rejected.
    Path wrongSize = Files.write(getPathToTempDir().resolve(hash + "_8"),
        "content".getBytes(Charsets.UTF_8));
    try {
      DefaultFileContent.fromRepresentation(wrongSize, true);
      Assert.fail();
    } catch (CorruptedFileException expected) {
    }
    // A third token makes the name malformed, which is reported as IllegalArgumentException, kept
    // apart from a corrupted content.
    Path threeTokens = Files.write(getPathToTempDir().resolve(hash + "_7_7"),
        "content".getBytes(Charsets.UTF_8));
    try {
      DefaultFileContent.fromRepresentation(threeTokens, false);
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
