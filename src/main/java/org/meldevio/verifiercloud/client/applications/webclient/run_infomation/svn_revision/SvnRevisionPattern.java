package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision;

/**
 * Often we do not want to specify a concrete revision, but patterns instead.
 * These objects represent such patterns.
 */
public interface SvnRevisionPattern {

  /**
   * @return true if this pattern accept the given revision.
   */
  public boolean matches(final SvnRevision revision);

  /**
   * Use a pattern for heuristics. These heuristics are taken to pre-compute a revision.
   */
  public SvnRevision getRevisionForPreComputing();
}
