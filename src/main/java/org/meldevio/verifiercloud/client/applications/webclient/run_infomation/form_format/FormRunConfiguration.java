/*
 * Builds a run configuration from URL-encoded form fields. The constructor turns each scalar field
 * into an Optional and hands it to AbstractRunConfiguration, together with the limitations and
 * SVN-revision beans filled from the same request and a user name taken from the servlet request.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.form_format;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.core.Context;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.AbstractRunConfiguration;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans.FormSvnRevisionBean;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class FormRunConfiguration extends AbstractRunConfiguration {

  /**
   * Repeated option fields are gathered into one Set, so duplicate values collapse.
   * disableJavaAssertions is false when the field is missing, and a missing heap value is null.
   */
  @Inject
  public FormRunConfiguration(
      @FormParam("cpuModel")      final String cpuModel,
      @FormParam("configuration") final String configuration,
      @FormParam("specification") final String specification,

      @FormParam("option") final Set<String> additionalOptions,

      @FormParam("heap") final MemoryUnit maxHeapSize,

      @DefaultValue("false")
      @FormParam("disableJavaAssertions") final boolean disableJavaAssertions,

      @BeanParam final FormLimitationsBean limitationsBean,
      @BeanParam final FormSvnRevisionBean svnRevisionBean,
      @Context final HttpServletRequest request) {

    // cpuModel is wrapped without emptyToNull, so an empty field gives a present empty string,
    // while an empty configuration or specification becomes absent. extractUserName must be static
    // because it runs before the superclass constructor.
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
