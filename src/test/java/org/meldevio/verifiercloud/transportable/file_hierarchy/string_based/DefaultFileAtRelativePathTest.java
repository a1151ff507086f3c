/*
 * Runs the base-class tests on the string-based DefaultFileAtRelativePath and checks what its
 * equality compares: content hash, path and executable flag, also against the tree-based kind of
 * file.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.string_based;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePathTestBase;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeRelativePath;

public class DefaultFileAtRelativePathTest extends FileAtRelativePathTestBase {

  @Override
  protected FileAtRelativePath getFileAtRelativePath(HashCode pFileHash, String pString) {
    // The factory the base class calls to get an instance of the type under test from a hash and a
    // path string.
    return new DefaultFileAtRelativePath(pFileHash, pString);
  }

  @Test
  public void testEqualityNeedsHashPathAndExecutableFlag() {
    HashCode hash = HashUtils.getSha1Hash("a".getBytes(Charsets.UTF_8));
    HashCode otherHash = HashUtils.getSha1Hash("b".getBytes(Charsets.UTF_8));
    FileAtRelativePath file = new DefaultFileAtRelativePath(hash, "dir/file");
    // A file made from only a hash and a path reports itself executable, which is why the tree
    // file with true below matches it.
    Assert.assertTrue(file.isExecutable());
    Assert.assertNotEquals(file, new DefaultFileAtRelativePath(otherHash, "dir/file"));
    Assert.assertNotEquals(file, new DefaultFileAtRelativePath(hash, "dir/file2"));

    // Tree paths are built leaf first, each node naming its parent, so "file" under "dir" under
    // the root is the path dir/file.
    TreeRelativePath treePath =
        new TreeRelativePath("file", new TreeRelativePath("dir", TreeRelativePath.createRoot()));
    // Same hash, same path and both executable: equal across the two implementations; only the
    // flag differs in the next line, and that alone breaks equality.
    Assert.assertEquals(file, new TreeFileAtRelativePath(hash, treePath, true));
    Assert.assertNotEquals(file, new TreeFileAtRelativePath(hash, treePath, false));
  }
}
