/*
 * Checks DefaultStatisticsCollector. increment counts occurrences of a key, add gathers values
 * joined with ", ", and set overwrites a value. getStatistics lists the other entries first and
 * the counters after them. Concurrent increments from four threads must add up exactly.
 */
package org.meldevio.verifiercloud.global.statistics;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class DefaultStatisticsCollectorTest {

  @Test
  public void testSetAddAndIncrement() {
    DefaultStatisticsCollector collector = new DefaultStatisticsCollector();
    collector.increment("runs");
    collector.add("hosts", "a");
    collector.add("hosts", "b");
    collector.set("mode", 1);
    collector.set("mode", 2);
    collector.increment("runs");
    // Other values come first, then the counters.
    ImmutableList<String> statistics = ImmutableList.copyOf(collector.getStatistics());
    // The order among the non-counter entries is not fixed, so they are compared as a set.
    Assert.assertEquals(ImmutableSet.of("hosts: a, b", "mode: 2"),
        ImmutableSet.copyOf(statistics.subList(0, 2)));
    Assert.assertEquals("runs: 2", statistics.get(2));
  }

  @Test
  public void testConcurrentIncrementsAreCounted() throws InterruptedException {
    final DefaultStatisticsCollector collector = new DefaultStatisticsCollector();
    ExecutorService executor = Executors.newFixedThreadPool(4);
    // 4000 increments from a pool of 4 threads; a lost update would show as a count below 4000.
    for (int i = 0; i < 4000; i++) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          collector.increment("count");
        }
      });
    }
    executor.shutdown();
    // Waits up to one minute for every task to finish before the counter is read.
    Assert.assertTrue(executor.awaitTermination(1, TimeUnit.MINUTES));
    Assert.assertEquals(ImmutableList.of("count: 4000"),
        ImmutableList.copyOf(collector.getStatistics()));
  }
}
