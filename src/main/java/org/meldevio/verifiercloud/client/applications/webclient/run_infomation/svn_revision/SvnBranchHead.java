package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;

/**
 * A SVN revision head - for instance: trunk. A HEAD branch may change over time.
 *
 * <p>This class is for the svn revision "HEAD" on a specific branch.
 * This is similar to, for instance, "git master".
 */
public class SvnBranchHead implements SvnRevision {

  private final String branch;

  public SvnBranchHead(final String branch) {
    this.branch = Preconditions.checkNotNull(branch);
  }

  /**
   * Returns the real revision number of this SVN branch HEAD.
   */
  @Override
  public SvnBranchAndRevision getCurrentRevision(final GitManager gitManager)
      throws IOException, RefNotFoundException {
    // Resolved anew on every call, so results differ as the branch advances. The returned object
    // is the fixed snapshot. Lookup exceptions propagate.
    int lastRevisionNumber = gitManager.getCurrentRevision(this);
    return new SvnBranchAndRevision(branch, lastRevisionNumber);
  }

  @Override
  public String getBranchOrTagName() {
    return getBranch();
  }

  public String getBranch() {
    return branch;
  }

  @Override
  public String getGitBranch() {
    // For example, "trunk" gives "origin/trunk".
    return "origin/" + getBranch();
  }

  @Override
  public boolean matches(final SvnRevision revision) {
    // Only another head of the same branch matches, not a fixed revision on it.
    return equals(revision);
  }

  @Override
  public SvnRevision getRevisionForPreComputing() {
    return this;
  }

  @Override
  public int hashCode() {
    return Objects.hash(branch);
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SvnBranchHead)) {
      return false;
    }
    SvnBranchHead that = (SvnBranchHead) other;
    // Identity is the branch name alone, not the revision it currently points to; hashCode follows
    // the same rule.
    return getBranch().equals(that.getBranch());
  }

  @Override
  public String toString() {
    return branch + ":HEAD";
  }
}
