/*
 * Reads the real clocks: wall-clock milliseconds and the JVM's monotonic nanosecond counter.
 */
package org.meldevio.verifiercloud.global.util.time;

public class DefaultTimeProvider implements TimeProvider {

  @Override
  public long getMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public long getNanos() {
    return System.nanoTime();
  }
}
