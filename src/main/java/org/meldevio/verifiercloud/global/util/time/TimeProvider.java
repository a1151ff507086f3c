/*
 * Lets callers read the two clocks through one replaceable interface.
 */
package org.meldevio.verifiercloud.global.util.time;

public interface TimeProvider {
  long getMillis();

  long getNanos();
}
