/*
 * Runs the base-class tests on DefaultFileHierarchy and checks its own rules: equality ignores the
 * order of files and matches a hierarchy made by TreeFileHierarchyBuilder from the same files, and
 * a file lying below another file's path is rejected in either order. Files that only share parent
 * directories are accepted.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.string_based;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchyTestBase;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;

public class DefaultFileHierarchyTest extends FileHierarchyTestBase {

  @Override
  protected FileHierarchy getFileHierarchy(
      Collection<FileAtRelativePath> files, FileAtRelativePath argumentFile) {
    // Copies into a mutable list so the argument file can be appended; this hierarchy then holds
    // it as one more file among the others.
    List<FileAtRelativePath> allFiles = Lists.newArrayList(files);
    allFiles.add(argumentFile);
    return new DefaultFileHierarchy(allFiles);
  }

  private FileAtRelativePath file(String path) {
    // Pairs the path with a hash from createHashCode of the base class.
    return new DefaultFileAtRelativePath(createHashCode(), path);
  }

  @Test
  public void testEqualityIgnoresOrder() {
    FileAtRelativePath a = file("a");
    FileAtRelativePath b = file("dir/b");
    // The same two files given in opposite orders must build equal hierarchies.
    FileHierarchy forward = new DefaultFileHierarchy(ImmutableList.of(a, b));
    FileHierarchy backward = new DefaultFileHierarchy(ImmutableList.of(b, a));
    Assert.assertEquals(forward, backward);
    Assert.assertEquals(2, forward.size());
    // A hierarchy that lacks one of the files is unequal even though every file it has is shared.
    Assert.assertNotEquals(forward, new DefaultFileHierarchy(ImmutableList.of(a)));
    // The tree builder gets the files in reverse order too; its result must still equal the
    // string-based forward hierarchy.
    TreeFileHierarchyBuilder treeBuilder = new TreeFileHierarchyBuilder();
    treeBuilder.addProgramFiles(ImmutableList.of(b, a));
    Assert.assertEquals(forward, treeBuilder.build());
  }

  @Test
  public void testFileBelowAnotherFileIsRejectedInEitherOrder() {
    // "a/b" is a file, so "a/b/c" would need it to be a directory; the loop checks that the
    // constructor throws whichever of the two comes first.
    FileAtRelativePath file = file("a/b");
    FileAtRelativePath fileBelow = file("a/b/c");
    for (List<FileAtRelativePath> files
        : ImmutableList.of(ImmutableList.of(file, fileBelow), ImmutableList.of(fileBelow, file))) {
      try {
        new DefaultFileHierarchy(files);
        // The message names the file order that was wrongly accepted.
        Assert.fail(files.toString());
      } catch (RuntimeException expected) {
      }
    }
    // Files sharing directories are fine.
    Assert.assertEquals(3, new DefaultFileHierarchy(
        ImmutableList.of(file("a/b/c"), file("a/b/d"), file("a/e"))).size());
  }
}
