package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;

/**
 * A bean that holds the svn revision given by request parameters.
 * The parameter names are the constants in {@link AbstractSvnRevisionBean}.
 */
public interface SvnRevisionBean {

  /**
   * Returns the svn revision for this bean.
   *
   * @see AbstractSvnRevisionBean for the detailed description of the corresponding POST parameters.
   */
  public SvnRevision getSvnRevision();
}
