/*
 * Builds a run configuration from multipart/form-data parts, mirroring the URL-encoded variant.
 * The constructor turns each scalar part into an Optional and hands it to
 * AbstractRunConfiguration, together with multipart limitations and SVN-revision beans filled from
 * the same request and a user name taken from the servlet request.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.multi_part_format;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.core.Context;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.AbstractRunConfiguration;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans.MultiPartSvnRevisionBean;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class MultiPartRunConfiguration extends AbstractRunConfiguration {

  /**
   * All option values end up in one Set, so repeated values collapse. disableJavaAssertions
   * defaults to false, and a missing heap part is null, which the constructor turns into an absent
   * Optional.
   */
  @Inject
  public MultiPartRunConfiguration(
      @FormDataParam("cpuModel")             final String cpuModel,
      @FormDataParam("configuration")        final String configuration,
      @FormDataParam("specification")        final String specification,

      @FormDataParam("option")               final Set<String> additionalOptions,

      @FormDataParam("heap")                 final MemoryUnit maxHeapSize,

      @DefaultValue("false")
      @FormDataParam("disableJavaAssertions") final boolean disableJavaAssertions,

      @BeanParam final MultiPartLimitationsBean limitationsBean,
      @BeanParam final MultiPartSvnRevisionBean svnRevisionBean,
      @Context final HttpServletRequest request) {

    // cpuModel skips emptyToNull, so an empty part stays a present empty string, while an empty
    // configuration or specification becomes absent. extractUserName must be static because it is
    // evaluated before the superclass constructor runs.
    super(
        Optional.fromNullable(cpuModel),
        Optional.fromNullable(Strings.emptyToNull(configuration)),
        Optional.fromNullable(Strings.emptyToNull(specification)),
        additionalOptions,
        Optional.fromNullable(maxHeapSize),
        disableJavaAssertions,
        limitationsBean,
        svnRevisionBean,
        extractUserName(request));
  }
}
