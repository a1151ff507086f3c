/*
 * A GitManager that touches no repository. initilize and cleanUp do nothing, and checkOut returns
 * the constructor's path, or "." from the no-argument constructor, whatever the revision.
 * getCurrentRevision always returns 19, and fetchNewRevisions only counts its calls, which
 * getFetchNewRevisionsCounter exposes.
 */
package org.meldevio.verifiercloud.client.applications.webclient.git_handling;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.ImmutableSvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;

/**
 * A dummy implementation of {@link GitManager}.
 *
 */
public class DummyGitManager implements GitManager {

  private int fetchNewRevisionsCounter = 0;

  private final Path checkOutPath;


  public DummyGitManager() {
    // The relative path "." resolves against the process working directory wherever it is used.
    this.checkOutPath = Paths.get(".");
  }


  public DummyGitManager(final Path checkOutPath) {

    this.checkOutPath = Preconditions.checkNotNull(checkOutPath);
  }

  @Override
  public void initilize() throws IOException, GitAPIException {
  }


  @Override
  public void cleanUp() {
  }


  @Override
  public void fetchNewRevisions() {
    this.fetchNewRevisionsCounter++;
    
  }


  public int getFetchNewRevisionsCounter() {
    return fetchNewRevisionsCounter;
  }


  @Override
  public Path checkOut(final ImmutableSvnRevision revision)
      throws GitAPIException, IOException {
    return checkOutPath;
  }


  @Override
  public int getCurrentRevision(SvnRevision revision) throws IOException, RefNotFoundException {
    // A fixed value, the same for any revision passed in.
    return 19;
  }
}
