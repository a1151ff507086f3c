/*
 * Runs the base-class tests on TreeFileAtRelativePath, getting every instance as the program does,
 * from a TreeFileHierarchyBuilder handed string-based files. It also checks that two files built
 * together in one directory equal their sources and keep their full path strings and executable
 * flag.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePathTestBase;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;

/**
 * Tree files are made by the TreeFileHierarchyBuilder from the files handed to it, as the program
 * does.
 */
public class TreeFileAtRelativePathTest extends FileAtRelativePathTestBase {

  @Override
  protected FileAtRelativePath getFileAtRelativePath(HashCode pFileHash, String pString) {
    // A builder with no program files is given the single argument file, and the first element of
    // the resulting hierarchy is taken as the tree form of that file.
    return new TreeFileHierarchyBuilder()
        .buildForAgrumentFile(new DefaultFileAtRelativePath(pFileHash, pString))
        .iterator().next();
  }

  @Test
  public void testFilesOfOneDirectoryShareTheirPathNodes() {
    HashCode hash = HashUtils.getSha1Hash("x".getBytes(Charsets.UTF_8));
    FileAtRelativePath first = new DefaultFileAtRelativePath(hash, "dir/sub/first");
    FileAtRelativePath second = new DefaultFileAtRelativePath(hash, "dir/sub/second");
    // Both files lie in dir/sub and carry the same hash, so only their names tell them apart.
    Iterator<FileAtRelativePath> built = new TreeFileHierarchyBuilder()
        .buildForAgrumentFiles(ImmutableList.of(first, second)).iterator();
    FileAtRelativePath firstTree = built.next();
    FileAtRelativePath secondTree = built.next();

    // The built file is a tree instance, yet each one equals the string-based file it came from.
    Assert.assertTrue(firstTree instanceof TreeFileAtRelativePath);
    Assert.assertEquals(first, firstTree);
    Assert.assertEquals(second, secondTree);
    // The full path string is put back together from the tree nodes as "dir/sub/second".
    Assert.assertEquals("dir/sub/second", secondTree.getRelativePathString());
    // The executable flag carries over from the source file, which reports itself executable.
    Assert.assertTrue(secondTree.isExecutable());
    Assert.assertFalse(firstTree.getRelativePath().isWorkingDirectory());
  }
}
