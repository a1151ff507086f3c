/*
 * Matches branch heads and numbered branch revisions on any branch, rejecting numbered revisions
 * below a fixed threshold. Tags of either kind never match, because only the two branch types are
 * checked. Pre-computation always uses the trunk head. Equality, hashing and the "*:N-HEAD" text
 * all depend only on the threshold.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

import com.google.common.base.Preconditions;

public class AllSvnBranches implements SvnRevisionPattern {

  /** A specific branch revision older than this is not matched. Branch heads always match. */
  private final int firstAllowedRevision;

  public AllSvnBranches(final int firstAllowedRevision) {
    Preconditions.checkArgument(firstAllowedRevision >= 0);
    this.firstAllowedRevision = firstAllowedRevision;
  }

  @Override
  public boolean matches(final SvnRevision revision) {
    // A head has no fixed number, so it is accepted whatever the threshold is.
    if (revision instanceof SvnBranchHead) {
      return true;
    }
    if (revision instanceof SvnBranchAndRevision) {
      int revisionNumber = ((SvnBranchAndRevision) revision).getRevisionNumber();
      // The bound is inclusive: with threshold 100, trunk:100 matches and trunk:99 does not.
      return firstAllowedRevision <= revisionNumber;
    }
    // Reached by SvnTag and SvnTagAndRevision, which are never accepted.
    return false;
  }

  @Override
  public SvnRevision getRevisionForPreComputing() {
    return new SvnBranchHead("trunk");
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AllSvnBranches)) {
      return false;
    }
    AllSvnBranches that = (AllSvnBranches) other;
    return firstAllowedRevision == that.firstAllowedRevision;
  }

  @Override
  public int hashCode() {
    // The threshold itself serves as the hash, which stays consistent with equals.
    return firstAllowedRevision;
  }

  @Override
  public String toString() {
    return "*:" + firstAllowedRevision + "-HEAD";
  }
}
