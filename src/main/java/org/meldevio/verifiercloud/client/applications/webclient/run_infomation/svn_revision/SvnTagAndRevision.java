/*
 * Holds a fixed tag name and revision number, such as foo:12345, as an immutable revision. It
 * behaves like the branch-and-revision type but maps to a tag ref. Resolving it returns the object
 * itself without consulting git. As a pattern it matches only an equal tag-and-revision object, so
 * neither SvnTag nor a branch revision with the same name matches.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;

/**
 * A specific svn tag and revision, e.g. foo:12345
 */
public class SvnTagAndRevision implements ImmutableSvnRevision {

  private final String tag;
  private final int revisionNumber;

  public SvnTagAndRevision(final String tag, final int revision) {
    this.tag = Preconditions.checkNotNull(tag);
    this.revisionNumber = revision;
  }

  @Override
  public ImmutableSvnRevision getCurrentRevision(final GitManager gitManager) {
    // Already concrete, so it returns itself and ignores the GitManager.
    return this;
  }

  @Override
  public String getBranchOrTagName() {
    return getTag();
  }

  @Override
  public int getRevisionNumber() {
    return revisionNumber;
  }

  public String getTag() {
    return tag;
  }

  @Override
  public String getGitBranch() {
    // For example, tag foo maps to "origin/tags/foo".
    return "origin/tags/" + getTag();
  }

  @Override
  public boolean matches(final SvnRevision revision) {
    // Only an identical tag name and number is accepted.
    return equals(revision);
  }

  @Override
  public SvnRevision getRevisionForPreComputing() {
    return this;
  }

  @Override
  public int hashCode() {
    return Objects.hash(tag, revisionNumber);
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SvnTagAndRevision)) {
      return false;
    }
    SvnTagAndRevision that = (SvnTagAndRevision) other;
    // The tag and the number must both agree. Objects of other types, including SvnTag, are
    // rejected earlier by the instanceof check.
    return getTag().equals(that.getTag())
        && getRevisionNumber() == that.getRevisionNumber();
  }

  @Override
  public String toString() {
    // For example, "foo:12345".
    return tag + ":" + revisionNumber;
  }
}
