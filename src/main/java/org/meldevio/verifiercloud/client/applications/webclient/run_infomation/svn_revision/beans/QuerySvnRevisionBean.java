package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * A <strong>not-injectable</strong> bean implementation.
 *
 * <p>This implementation defines which QUERY parameter is parsed into which attribute.
 */
public class QuerySvnRevisionBean extends AbstractSvnRevisionBean {

  public QuerySvnRevisionBean(
      @QueryParam(REVISION) @DefaultValue(HEAD) final String svnRevisionNumber,
      @QueryParam(SVN_BRANCH) @DefaultValue(TRUNK) final String svnBranch,
      @QueryParam(SVN_TAG) final String svnTag) {

    super(svnRevisionNumber, svnBranch, svnTag);
  }
}
