/*
 * Measures the wall-clock time since the instance was created. Changes to the system clock shift
 * the result, because wall time is used here, not nanoTime.
 */
package org.meldevio.verifiercloud.global.util.time;

import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class UptimeMeasurer {

  private final long startupTimeMilliseconds = System.currentTimeMillis();

  public TimeInterval getUptime() {
    return TimeInterval.milliseconds(System.currentTimeMillis() - startupTimeMilliseconds);
  }
}
