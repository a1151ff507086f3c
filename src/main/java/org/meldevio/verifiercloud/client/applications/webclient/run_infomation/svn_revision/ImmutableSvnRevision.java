package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

/**
 * A SVN-Revision with a known revision number.
 */
public interface ImmutableSvnRevision extends SvnRevision {

  /**
   * Fixed for the object's lifetime, so no git lookup is needed to read it.
   */
  public int getRevisionNumber();
}
