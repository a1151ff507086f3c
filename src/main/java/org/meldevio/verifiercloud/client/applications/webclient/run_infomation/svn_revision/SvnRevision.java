package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

import java.io.IOException;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;

/**
 * This interface represents a (optional) svn branch/tag and an optional revision.
 *
 * <p>One object of this interface might have different git branches at different times.
 * {@link #getGitBranch} informs about the relevant branch.
 */
public interface SvnRevision extends SvnRevisionPattern {

  /**
   * Returns the real revision corresponding to this SVN revision at this time,
   * e.g. "master:2" or "tag1". The returned object is immutable.
   */
  public ImmutableSvnRevision getCurrentRevision(final GitManager gitManager)
      throws IOException, RefNotFoundException;

  /**
   * @return the branch or tag name for this revision.
   */
  public String getBranchOrTagName();

  /**
   * Returns the name of the git branch for this revision.
   */
  public String getGitBranch();

}
