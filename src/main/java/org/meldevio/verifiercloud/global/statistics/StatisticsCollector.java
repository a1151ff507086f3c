/*
 * Contract for recording named statistics by setting, counting or appending values, and for
 * listing them as text lines.
 */
package org.meldevio.verifiercloud.global.statistics;

public interface StatisticsCollector {

  public void set(String pPhase, Object pValue);

  public void increment(String pPhase);

  public void add(String pMessage, Object pValue);

  public Iterable<String> getStatistics();
}
