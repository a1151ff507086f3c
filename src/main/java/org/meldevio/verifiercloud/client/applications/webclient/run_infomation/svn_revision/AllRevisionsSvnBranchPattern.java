/*
 * Matches every revision on one named branch by comparing only the branch-or-tag name, whatever
 * its revision number. Pre-computation uses that branch's head.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class AllRevisionsSvnBranchPattern implements SvnRevisionPattern {

  private final String branch;

  public AllRevisionsSvnBranchPattern(final String branch) {
    this.branch = Preconditions.checkNotNull(branch);
  }

  @Override
  public boolean matches(final SvnRevision revision) {
    // Only names are compared, so branch "trunk" matches trunk:HEAD and trunk:42. An SvnTag or
    // SvnTagAndRevision whose tag is also "trunk" matches too.
    return branch.equals(revision.getBranchOrTagName());
  }

  @Override
  public SvnRevision getRevisionForPreComputing() {
    return new SvnBranchHead(branch);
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
    if (!(other instanceof AllRevisionsSvnBranchPattern)) {
      return false;
    }
    AllRevisionsSvnBranchPattern that = (AllRevisionsSvnBranchPattern) other;
    return branch.equals(that.branch);
  }

  @Override
  public String toString() {
    // Prints as "name:*", for example "trunk:*".
    return branch + ":*";
  }
}
