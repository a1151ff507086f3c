/*
 * Binds the multipart parts limitations, timeLimitation, memoryLimitation and coreLimitation and
 * passes them on unchanged. AbstractLimitationsBean combines them with the injected table of
 * predefined limitations, as the form variant does for URL-encoded fields.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.multi_part_format;

import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.AbstractLimitationsBean;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class MultiPartLimitationsBean extends AbstractLimitationsBean {

  /**
   * The mapping is injected rather than read from the request. A missing part arrives as null, and
   * the boxed coreLimitation keeps a missing core count null instead of 0.
   */
  @Inject
  public MultiPartLimitationsBean(
      final ImmutableMap<String, Limitations> preDefinedLimitationsMapping,
      @FormDataParam("limitations")      final String preDifinedLimitationsName,
      @FormDataParam("timeLimitation")   final TimeInterval timeLimitation,
      @FormDataParam("memoryLimitation") final MemoryUnit memoryLimitation,
      @FormDataParam("coreLimitation")   final Integer coreLimitation) {

    super(
        preDefinedLimitationsMapping,
        preDifinedLimitationsName,
        timeLimitation,
        memoryLimitation,
        coreLimitation);
  }
}
