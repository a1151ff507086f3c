/*
 * Checks StringRelativePath.from: how it normalises "." and ".." segments, which paths count as
 * staying below the working directory, that its equality and hash code match TreeRelativePath, and
 * that absolute and empty strings are rejected.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.string_based;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeRelativePath;

public class StringRelativePathTest {

  @Test
  public void testNormalization() {
    // "./a/b/../c": the "." is dropped and "b/.." cancels, leaving "a/c"; in "a/../../b" the first
    // ".." cancels "a" and the second has nothing to cancel, so it is kept as "../b".
    Assert.assertEquals("a/c", StringRelativePath.from("./a/b/../c").getRelativePath());
    Assert.assertEquals("../b", StringRelativePath.from("a/../../b").getRelativePath());
    // "a/.." cancels to nothing and is written as ".", which counts as the working directory,
    // while "a" does not.
    RelativePath workingDirectory = StringRelativePath.from("a/..");
    Assert.assertEquals(".", workingDirectory.getRelativePath());
    Assert.assertTrue(workingDirectory.isWorkingDirectory());
    Assert.assertFalse(StringRelativePath.from("a").isWorkingDirectory());
  }

  @Test
  public void testChildPathsCompareWholeNames() {
    Assert.assertTrue(StringRelativePath.from("a/b").isChild());
    // Segments are compared as whole names, so "..x" is an ordinary name and the path stays a
    // child; "a/../.." normalises to "..", which leaves the working directory.
    Assert.assertTrue(StringRelativePath.from("..x/y").isChild());
    Assert.assertTrue(StringRelativePath.from(".").isChild());
    Assert.assertFalse(StringRelativePath.from("../y").isChild());
    Assert.assertFalse(StringRelativePath.from("a/../..").isChild());
  }

  @Test
  public void testEqualityAcrossImplementations() {
    // Leaf-first construction: "b" under "a" under the root, which is a/b, and "a/./b" normalises
    // to the same.
    TreeRelativePath treePath =
        new TreeRelativePath("b", new TreeRelativePath("a", TreeRelativePath.createRoot()));
    RelativePath stringPath = StringRelativePath.from("a/./b");
    Assert.assertEquals(stringPath, treePath);
    Assert.assertEquals(treePath, stringPath);
    // Equal in both directions and with equal hash codes, so both kinds can be mixed in hash sets
    // and as map keys.
    Assert.assertEquals(treePath.hashCode(), stringPath.hashCode());
    Assert.assertEquals(StringRelativePath.from("."), TreeRelativePath.createRoot());
    // The same names in another order give a different path.
    Assert.assertNotEquals(stringPath, StringRelativePath.from("b/a"));
  }

  @Test
  public void testAbsoluteAndEmptyPathsAreRejected() {
    // Each string must make from throw IllegalArgumentException; the path is the failure message
    // if it does not.
    for (String path : new String[] {"/tmp/a", ""}) {
      try {
        StringRelativePath.from(path);
        Assert.fail(path);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
