package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans;

import com.google.inject.Inject;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;

/**
 * A bean implementation that defines which form POST parameter belongs to which attribute.
 */
public class FormSvnRevisionBean extends AbstractSvnRevisionBean {

  /**
   * Missing fields default to HEAD and trunk. A missing tag stays null, which selects the branch
   * form.
   */
  @Inject
  public FormSvnRevisionBean(
      @DefaultValue(HEAD) @FormParam(REVISION) final String svnRevisionNumber,
      @DefaultValue(TRUNK) @FormParam(SVN_BRANCH) final String svnBranch,
      @FormParam(SVN_TAG) final String svnTag) {

    super(svnRevisionNumber, svnBranch, svnTag);
  }
}
