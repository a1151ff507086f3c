/*
 * Collector that ignores every update and reports nothing; getStatistics returns a new empty list
 * on each call.
 */
package org.meldevio.verifiercloud.global.statistics;

import com.google.common.collect.Lists;

public class EmptyStatisticsCollector implements StatisticsCollector {

  @Override
  public void set(String pStatistic, Object pValue) {
    return;
  }

  @Override
  public void increment(String pStatistic) {
    return;
  }

  @Override
  public void add(String pStatistic, Object pValue) {
    return;
  }

  @Override
  public Iterable<String> getStatistics() {
    return Lists.newArrayList();
  }
}
