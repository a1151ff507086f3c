package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;

/**
 * Canonical interface to get the {@link Limitations} for a run.
 */
public interface LimitationsBean {
  /**
   * AbstractLimitationsBean bases equals and hashCode on this value.
   */
  Limitations getLimitations();
}
