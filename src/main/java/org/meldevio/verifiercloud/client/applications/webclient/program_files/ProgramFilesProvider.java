/*
 * Contract by which the web client gets program files per revision: initialize once, then call
 * getProgramFiles for each revision, then cleanUp.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;

public interface ProgramFilesProvider {

  public void initialize()
          throws IOException,
                 GitAPIException,
                 PermanentStorageException;

  public void cleanUp();

  /**
   * Returns a builder holding the files of the given revision; in the eager implementation a
   * revision git cannot resolve surfaces as RefNotFoundException.
   */
  public TreeFileHierarchyBuilder getProgramFiles(SvnRevision revision)
          throws RunCollectionCreationException,
                 RefNotFoundException;
}
