/*
 * Checks VisibleFileFilter, which rejects a file when any name along its path starts with a dot.
 * It is tested with both string-based and tree-based paths.
 */
package org.meldevio.verifiercloud.transportable.run.filters;

import com.google.common.base.Charsets;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeRelativePath;

public class VisibleFileFilterTest {

  private final FileFilter filter = new VisibleFileFilter();

  /**
   * The content hash is that of empty bytes, since only the path decides the result here.
   */
  private boolean matches(String path) {
    return filter.isFileMatched(
        new DefaultFileAtRelativePath(HashUtils.getSha1Hash(new byte[0]), path));
  }

  @Test
  public void testHiddenNamesAnywhereInThePathAreRejected() {
    Assert.assertTrue(matches("output/result.txt"));
    // Dots inside a name are fine; only a leading dot marks a name as hidden.
    Assert.assertTrue(matches("no.dot.at.start"));
    Assert.assertFalse(matches(".hidden"));
    Assert.assertFalse(matches("output/.git/config"));
    Assert.assertFalse(matches("a/b/.c"));
  }

  @Test
  public void testParentDirectoryIsNotHidden() {
    // Builds the path root, then "..", then "file". The ".." entry starts with a dot but is
    // treated as the parent directory rather than a hidden name, so the file is matched.
    TreeRelativePath parent = new TreeRelativePath("..", TreeRelativePath.createRoot());
    FileAtRelativePath file = new TreeFileAtRelativePath(
        HashUtils.getSha1Hash("x".getBytes(Charsets.UTF_8)),
        new TreeRelativePath("file", parent), false);
    Assert.assertTrue(filter.isFileMatched(file));
  }
}
