/*
 * Collects named statistics in two thread-safe stores: a list multimap for set and add, and a
 * counter map for increment. getStatistics renders both stores as text lines, with the non-counter
 * lines first. Each store's lines are built as a snapshot while its lock is held. A name used with
 * both add and increment therefore shows up as two lines.
 */
package org.meldevio.verifiercloud.global.statistics;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DefaultStatisticsCollector implements StatisticsCollector {

  /**
   * Each name maps to its values in insertion order; set replaces them and add appends to them.
   */
  private final Multimap<String, Object> statistics =
      Multimaps.synchronizedListMultimap(ArrayListMultimap.<String, Object>create());

  private final Map<String, Integer> intStatistics =
      Collections.synchronizedMap(Maps.<String, Integer>newHashMap());

  @Override
  public void set(String pStatistic, Object pValue) {
    // The one-element list makes set overwrite any values that earlier add calls gathered for this
    // name.
    statistics.replaceValues(pStatistic, Lists.newArrayList(pValue));
  }

  @Override
  public void increment(String pStatistic) {
    // The read and the put need one lock around them; the synchronized map alone would let two
    // threads read the same value and lose an increment.
    synchronized (intStatistics) {
      Integer previousValue = intStatistics.get(pStatistic);
      if (previousValue == null) {
        previousValue = 0;
      }
      intStatistics.put(pStatistic, previousValue + 1);
    }
  }

  @Override
  public void add(String pStatistic, Object pValue) {
    statistics.put(pStatistic, pValue);
  }

  @Override
  public Iterable<String> getStatistics() {
    // Both helper lists are built here, when the arguments are evaluated, so the returned iterable
    // does not change with later updates.
    return Iterables.concat(getNonIntStatistics(), getIntStatistics());
  }

  private Collection<String> getNonIntStatistics() {
    List<String> result = Lists.newArrayList();

    // Iterating a view of a synchronized multimap needs its lock held by hand; without it, a
    // concurrent add could break the loop.
    synchronized (statistics) {
      for (String statisticName : statistics.keySet()) {
        StringBuilder builder = new StringBuilder();
        builder.append(statisticName).append(':');

        Collection<Object> values = statistics.get(statisticName);
        for (Object value : values) {
          builder.append(' ').append(value.toString()).append(',');
        }
        // Removes the comma after the last value; a name in the multimap always has at least one
        // value. Example: add("a",1) then add("a",2) yields "a: 1, 2".
        builder.deleteCharAt(builder.length() - 1);

        result.add(builder.toString());
      }
    }
    return result;
  }

  private Collection<String> getIntStatistics() {
    List<String> result = Lists.newArrayList();
    synchronized (intStatistics) {
      for (String statisticName : intStatistics.keySet()) {
        StringBuilder builder = new StringBuilder();
        builder.append(statisticName).append(": ");
        // Example: three increments of "runs" produce the line "runs: 3".
        builder.append(intStatistics.get(statisticName));
        result.add(builder.toString());
      }
    }

    return result;
  }
}
