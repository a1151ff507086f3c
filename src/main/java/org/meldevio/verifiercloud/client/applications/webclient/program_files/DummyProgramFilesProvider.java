/*
 * Supplies one fixed set of program files for every revision. Each call to getProgramFiles ignores
 * the revision and returns a new TreeFileHierarchyBuilder filled from the stored files. initialize
 * and cleanUp do nothing, so no call order is required.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import com.google.common.collect.Lists;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;

/**
 * Dummy program files provider which always provides the same set of program files, empty by
 * default.
 */
public class DummyProgramFilesProvider implements ProgramFilesProvider {

  /**
   * The iterable is stored as given, not copied, so later changes to it appear in later builders.
   */
  private final Iterable<FileAtRelativePath> files;


  /**
   * Default is an empty list, so each builder holds no program files.
   */
  public DummyProgramFilesProvider() {
    this.files = Lists.newArrayList();
  }


  public DummyProgramFilesProvider(Iterable<FileAtRelativePath> files) {
    this.files = files;
  }


  @Override
  public void initialize() throws IOException, GitAPIException, PermanentStorageException {
  }


  @Override
  public void cleanUp() {
  }


  @Override
  public TreeFileHierarchyBuilder getProgramFiles(SvnRevision revision)
      throws RunCollectionCreationException {
    // A new builder on each call means callers never share one hierarchy.
    TreeFileHierarchyBuilder programFiles = new TreeFileHierarchyBuilder();
    programFiles.addProgramFiles(this.files);
    return programFiles;
  }

}
