/*
 * Binds the URL-encoded fields limitations, timeLimitation, memoryLimitation and coreLimitation
 * and passes them on unchanged. AbstractLimitationsBean combines them with the injected table of
 * predefined limitations.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.form_format;

import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;
import javax.ws.rs.FormParam;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.AbstractLimitationsBean;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class FormLimitationsBean extends AbstractLimitationsBean {

  /**
   * A missing field arrives as null. coreLimitation is boxed, so a missing core count is null
   * rather than 0, and the time and memory values are converted from their text by the runtime.
   */
  @Inject
  public FormLimitationsBean(
      final ImmutableMap<String, Limitations> preDefinedLimitationsMapping,
      @FormParam("limitations")      final String preDifinedLimitationsName,
      @FormParam("timeLimitation")   final TimeInterval timeLimitation,
      @FormParam("memoryLimitation") final MemoryUnit memoryLimitation,
      @FormParam("coreLimitation")   final Integer coreLimitation) {

    super(
        preDefinedLimitationsMapping,
        preDifinedLimitationsName,
        timeLimitation,
        memoryLimitation,
        coreLimitation);

  }
}
