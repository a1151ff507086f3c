/*
 * Shared JUnit tests that any FileAtRelativePath implementation inherits by supplying the
 * getFileAtRelativePath factory. They check three things. Entries with the same hash and an
 * equivalent path must be equal and have equal hash codes. Paths must be normalized by dropping
 * "." and "dir/.." segments. Absolute paths, paths escaping upward and paths that reduce to
 * nothing must make construction throw a RuntimeException.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;

public abstract class FileAtRelativePathTestBase {

  @Test
  public void testEquality() {
    String filePath = "relative/path/to/file";
    // Two separately built SHA-1 hashes of the same long give equal HashCode values, so equality
    // here cannot rest on object identity.
    Hasher hasher = Hashing.sha1().newHasher().putLong(42L);
    HashCode hashCode1 = hasher.hash();
    FileAtRelativePath fileAtRelativePath1 = getFileAtRelativePath(hashCode1, "relative/path/to/file");

    hasher = Hashing.sha1().newHasher().putLong(42L);
    HashCode hashCode2 = hasher.hash();
    FileAtRelativePath fileAtRelativePath2 = getFileAtRelativePath(hashCode2, "relative/path/to/file");

    Assert.assertEquals(fileAtRelativePath1, fileAtRelativePath2);
  }

  @Test
  public void testHiddenEquality() throws Exception {
    HashCode fileHash = getFileHashCode();
    FileAtRelativePath fileAtPath1 = getFileAtRelativePath(fileHash, "foo/bar");
    // After normalization the middle path collapses to foo/bar, so both entries must compare
    // equal.
    FileAtRelativePath fileAtPath2 = getFileAtRelativePath(fileHash, "foo/unnecessary_folder/../bar");
    Assert.assertEquals(fileAtPath1, fileAtPath2);
  }

  @Test
  public void testHash() {
    String filePath = "relative/path/to/file";
    byte[] fileContent = "some content".getBytes(Charsets.UTF_8);

    HashCode fileHash1 = HashUtils.getSha1Hash(fileContent);
    FileAtRelativePath fileAtRelativePath1 =
        getFileAtRelativePath(fileHash1, "relative/path/to/file");

    HashCode fileHash2 = HashUtils.getSha1Hash(fileContent);
    FileAtRelativePath fileAtRelativePath2 =
        getFileAtRelativePath(fileHash2, "relative/path/to/file");

    // Only hash codes are compared; with the abstract base class these come from the file hash
    // alone.
    Assert.assertEquals(fileAtRelativePath1.hashCode(), fileAtRelativePath2.hashCode());
  }

  @Test(expected = RuntimeException.class)
  public void testExceptionAbsolutePath() {
    HashCode fileHash = getFileHashCode();
    getFileAtRelativePath(fileHash, "/tmp/something");
  }

  @Test(expected = RuntimeException.class)
  public void testExceptionSuperPath() throws Exception {
    HashCode fileHash = getFileHashCode();
    // A leading .. leaves the starting directory, so construction must fail.
    getFileAtRelativePath(fileHash, "../foo");
  }

  @Test
  public void testPathSimplificationCurrentDir() {
    FileAtRelativePath farp = getFileAtRelativePath(getFileHashCode(), "./dir/file");
    String returnedRelativePath = farp.getRelativePathString();
    Assert.assertEquals("dir/file", returnedRelativePath);
  }

  @Test
  public void testPathSimplificationParentDir() {
    FileAtRelativePath farp = getFileAtRelativePath(getFileHashCode(), "dir/to_remove/../file");
    String returnedRelativePath = farp.getRelativePathString();
    Assert.assertEquals("dir/file", returnedRelativePath);
  }

  @Test(expected = RuntimeException.class)
  public void testExceptionSuperPathHidden() throws Exception {
    HashCode fileHash = getFileHashCode();
    // foo/.. cancels to nothing, leaving ../bar, so the escape is caught only after normalization.
    getFileAtRelativePath(fileHash, "foo/../../bar");
  }

  private HashCode getFileHashCode() {
    HashCode fileHash = HashUtils.getSha1Hash("content".getBytes(Charsets.UTF_8));
    return fileHash;
  }

  /**
   * The empty path, "." and "./." all name the working directory rather than a file, and each must
   * be rejected.
   */
  @Test(expected = RuntimeException.class)
  public void testExceptionEmptyPath() {
    getFileAtRelativePath(getFileHashCode(), "");
  }

  @Test(expected = RuntimeException.class)
  public void testExceptionEmptyPathCurrentFolder() {
    getFileAtRelativePath(getFileHashCode(), ".");
  }

  @Test(expected = RuntimeException.class)
  public void testExceptionElaborateEmptyPath() {
    getFileAtRelativePath(getFileHashCode(), "./.");
  }

  /**
   * Factory each concrete test class implements; it builds the implementation under test from a
   * hash and a raw path string.
   */
  protected abstract FileAtRelativePath getFileAtRelativePath(HashCode pFileHash, String pString);
}
