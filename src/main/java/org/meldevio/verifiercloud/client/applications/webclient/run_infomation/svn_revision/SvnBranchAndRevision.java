/*
 * Holds a fixed branch name and revision number, such as trunk:12345, as an immutable revision.
 * The number is stored as given and never looked up. Resolving it returns the object unchanged,
 * and it serves as its own pre-computation revision. As a pattern it matches only an equal object,
 * so a head on the same branch or a tag with the same name and number does not match.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;

/**
 * A specific svn branch and revision, e.g. trunk:12345
 */
public class SvnBranchAndRevision implements ImmutableSvnRevision {

  private final String branch;
  private final int revisionNumber;

  public SvnBranchAndRevision(final String branch, final int revision) {
    this.branch = Preconditions.checkNotNull(branch);
    this.revisionNumber = revision;
  }

  @Override
  public ImmutableSvnRevision getCurrentRevision(final GitManager gitManager) {
    // The revision is already concrete, so the GitManager is not consulted.
    return this;
  }

  @Override
  public String getBranchOrTagName() {
    return getBranch();
  }

  @Override
  public int getRevisionNumber() {
    return revisionNumber;
  }

  public String getBranch() {
    return branch;
  }

  @Override
  public String getGitBranch() {
    // For example, trunk maps to "origin/trunk". Tags instead use the "origin/tags/" prefix.
    return "origin/" + getBranch();
  }

  @Override
  public boolean matches(final SvnRevision revision) {
    // Matching is strict equality, so this pattern accepts only the exact same branch and number.
    return equals(revision);
  }

  @Override
  public SvnRevision getRevisionForPreComputing() {
    return this;
  }

  @Override
  public int hashCode() {
    return Objects.hash(branch, revisionNumber);
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SvnBranchAndRevision)) {
      return false;
    }
    SvnBranchAndRevision that = (SvnBranchAndRevision) other;
    // Both the branch and the number must agree. An SvnTagAndRevision with the same text fails the
    // instanceof check above.
    return getBranch().equals(that.getBranch())
        && getRevisionNumber() == that.getRevisionNumber();
  }

  @Override
  public String toString() {
    // The text has the same "name:number" form as SvnTagAndRevision, so the string alone does not
    // tell a branch from a tag.
    return branch + ":" + revisionNumber;
  }
}
