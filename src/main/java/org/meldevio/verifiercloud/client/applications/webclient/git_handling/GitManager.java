/*
 * Contract for getting source code at an svn revision kept in a git repository. initilize prepares
 * it, checkOut returns the directory holding that revision, getCurrentRevision reports a branch's
 * latest revision number, fetchNewRevisions requests new revisions, and cleanUp releases what
 * initilize opened.
 */
package org.meldevio.verifiercloud.client.applications.webclient.git_handling;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.ImmutableSvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;

/**
 * Checks out code on a certain svn revision.
 *
 */
public interface GitManager {

  void initilize() throws IOException, GitAPIException;

  void cleanUp();

  void fetchNewRevisions();

  Path checkOut(ImmutableSvnRevision revision) throws GitAPIException, IOException;

  int getCurrentRevision(SvnRevision revision) throws IOException, RefNotFoundException;

}
