/*
 * Collector that discards every statistic, inheriting all of its behaviour from the empty
 * collector.
 */
package org.meldevio.verifiercloud.global.statistics;

public class DummyStatisticsCollector extends EmptyStatisticsCollector {}
