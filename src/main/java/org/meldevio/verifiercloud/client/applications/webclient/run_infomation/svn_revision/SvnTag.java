package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;

/**
 * A frozen SVN tag - for instance: tags/foo.
 *
 * <p>This class is for an unspecified svn revision, like svn HEAD revision - similar to the
 * trunk branch (or "git master").
 * The tag is immutable, so no new revision of the tag is to be expected (like trunk does have).
 */
public class SvnTag implements SvnRevision {

  /**
   * Stored without the "tags/" prefix; getGitBranch adds it.
   */
  private final String tagName;

  public SvnTag(final String tagName) {
    this.tagName = Preconditions.checkNotNull(tagName);
  }

  /**
   * Returns the real revision number of this SVN tag.
   */
  @Override
  public SvnTagAndRevision getCurrentRevision(final GitManager gitManager)
      throws IOException, RefNotFoundException {
    // The tag's revision is read from git on every call. Lookup exceptions propagate to the
    // caller.
    int lastRevisionNumber = gitManager.getCurrentRevision(this);
    return new SvnTagAndRevision(tagName, lastRevisionNumber);
  }

  @Override
  public String getBranchOrTagName() {
    return getTag();
  }

  public String getTag() {
    return tagName;
  }

  @Override
  public String getGitBranch() {
    // For example, tag "foo" gives "origin/tags/foo".
    return "origin/tags/" + getTag();
  }

  @Override
  public boolean matches(final SvnRevision revision) {
    // Only an equal SvnTag matches; its resolved SvnTagAndRevision does not.
    return equals(revision);
  }

  @Override
  public SvnRevision getRevisionForPreComputing() {
    return this;
  }

  @Override
  public int hashCode() {
    return Objects.hash(tagName);
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SvnTag)) {
      return false;
    }
    SvnTag that = (SvnTag) other;
    return getTag().equals(that.getTag());
  }

  @Override
  public String toString() {
    // Printed as the bare name, without the ":HEAD" or ":number" suffix of the other forms.
    return tagName;
  }
}
