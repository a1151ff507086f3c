/*
 * Runs the base-class tests on hierarchies from TreeFileHierarchyBuilder, with the given files
 * added as program files and the argument file passed at build time. It also checks that program
 * files are kept once and across builds, while an argument file joins only the hierarchy of the
 * build call it was passed to. An argument file must not sit at a path that program files use as a
 * directory.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchyTestBase;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;

public class TreeFileHierarchyTest extends FileHierarchyTestBase {

  @Override
  protected FileHierarchy getFileHierarchy(
      Collection<FileAtRelativePath> files, FileAtRelativePath argumentFile) {
    // Program files go into the builder first; the argument file is only passed to the build call,
    // so it ends up in the returned hierarchy alone.
    TreeFileHierarchyBuilder builder = new TreeFileHierarchyBuilder();
    builder.addProgramFiles(files);
    return builder.buildForAgrumentFile(argumentFile);
  }

  private FileAtRelativePath file(String path) {
    return new DefaultFileAtRelativePath(createHashCode(), path);
  }

  @Test
  public void testArgumentFilesJoinButDoNotStayInTheProgramFiles() {
    FileAtRelativePath program = file("program/run.sh");
    FileAtRelativePath input = file("input.c");
    TreeFileHierarchyBuilder builder = new TreeFileHierarchyBuilder();
    // The same file added twice is kept once, so the builder holds one file.
    builder.addProgramFiles(ImmutableList.of(program, program));
    Assert.assertEquals(1, builder.size());

    FileHierarchy withInput = builder.buildForAgrumentFile(input);
    // Compared as sets, so the order in which the hierarchy yields its files does not matter.
    Assert.assertEquals(ImmutableSet.of(program, input), ImmutableSet.copyOf(withInput));
    // An argument file that is already a program file is not added twice.
    Assert.assertEquals(1, builder.buildForAgrumentFile(program).size());
    // After builds with argument files, a plain build still has only the program file, so no
    // argument file stayed in the builder.
    Assert.assertEquals(1, builder.build().size());
    // The same argument file can be used again in a later build.
    Assert.assertEquals(withInput, builder.buildForAgrumentFile(input));
  }

  @Test
  public void testArgumentFileMustNotHideAProgramDirectory() {
    TreeFileHierarchyBuilder builder = new TreeFileHierarchyBuilder();
    // "lib/a.jar" makes "lib" a directory, so an argument file named "lib" clashes with it and the
    // build throws IllegalArgumentException.
    builder.addProgramFiles(file("lib/a.jar"));
    try {
      builder.buildForAgrumentFile(file("lib"));
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
