package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchAndRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnTag;

/**
 * Bean objects need a main constructor that accept only those values, that may be passed to the
 * server as POST-parameters. This class is the generic class for all bean objects.
 */
public class AbstractSvnRevisionBean implements SvnRevisionBean {

  /** Name of POST parameter. See {@link AbstractSvnRevisionBean#getOptionsDescription}. */
  public static final String REVISION = "revision";

  /** Name of POST parameter. See {@link AbstractSvnRevisionBean#getOptionsDescription}. */
  public static final String SVN_BRANCH = "svnBranch";

  /** Name of POST parameter. See {@link AbstractSvnRevisionBean#getOptionsDescription}. */
  public static final String SVN_TAG = "svnTag";

  /**
   * Use this when getting a POST-parameter "revision" that points to HEAD.
   */
  protected static final String HEAD = "HEAD";

  /**
   * The parameter svnBranch may be set to this value to refer to trunk.
   */
  protected static final String TRUNK = "trunk";

  /**
   * Set once in the constructor to a branch head, a fixed branch revision or a tag.
   */
  private final SvnRevision svnRevision;

  public AbstractSvnRevisionBean(final String svnRevisionNumber,
      final String svnBranch,
      @Nullable final String svnTag) {

    // A tag wins: revision and branch are then not read at all, so an unparsable revision does not
    // fail here.
    if (svnTag == null) {
      // The match ignores case, so "head" also selects the head. The revision string must not be
      // null when no tag is given.
      if (svnRevisionNumber.equalsIgnoreCase(HEAD)) {
        // A null branch fails here through checkNotNull in SvnBranchHead.
        svnRevision = new SvnBranchHead(svnBranch);

      } else {
        // Non-numeric text throws NumberFormatException. For example, "12345" with the default
        // branch gives trunk:12345.
        int revisionNumber = Integer.parseInt(svnRevisionNumber);
        svnRevision = new SvnBranchAndRevision(svnBranch, revisionNumber);
      }
    } else {
      svnRevision = new SvnTag(svnTag);
    }
  }

  @Override
  public SvnRevision getSvnRevision() {
    return svnRevision;
  }

  @Override
  public int hashCode() {
    // Delegates to the revision so that beans equal by equals also hash equally.
    return svnRevision.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    // Any SvnRevisionBean type counts, so a form bean and a query bean holding the same revision
    // are equal.
    if (!(other instanceof SvnRevisionBean)) {
      return false;
    }
    SvnRevisionBean that = (SvnRevisionBean) other;
    return getSvnRevision().equals(that.getSvnRevision());
  }

  @Override
  public String toString() {
    return svnRevision.toString();
  }

  /**
   * Returns a String description for all POST-parameters that belongs to instances of this class.
   */
  public static Iterable<String> getOptionsDescription() {
    // Built from the same constants as the parameter names, so renaming a parameter also updates
    // this text.
    return ImmutableList.of(
        REVISION + ": '" + HEAD + "' or a positive integer representing the svn revision."
            + " Default is '" + HEAD + "'.",

        SVN_BRANCH + ": "
            + "A svn branch name or '" + TRUNK + "'. Default is '" + TRUNK +"'",

        SVN_TAG + ": "
            + "A svn tag name. If set " + REVISION + " and " + SVN_BRANCH + " are ignored.");
  }
}
