package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans;

import com.google.inject.Inject;

import javax.ws.rs.DefaultValue;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * A multipart bean implementation that defines which POST parameter is parsed to which attribute.
 */
public class MultiPartSvnRevisionBean extends AbstractSvnRevisionBean {

  /**
   * Same defaults as the form bean, read from multipart parts; a missing tag stays null and
   * selects the branch form.
   */
  @Inject
  public MultiPartSvnRevisionBean(
      @DefaultValue(HEAD) @FormDataParam(REVISION) final String svnRevisionNumber,
      @DefaultValue(TRUNK) @FormDataParam(SVN_BRANCH) final String svnBranch,
      @FormDataParam(SVN_TAG) final String svnTag) {

    super(svnRevisionNumber, svnBranch, svnTag);
  }
}
