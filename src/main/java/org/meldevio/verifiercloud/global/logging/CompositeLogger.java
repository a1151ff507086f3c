/*
 * Fans every call out to a fixed, non-empty list of runtime loggers, in list order. Its own level
 * is the most verbose level among them, so the shared level check lets through anything at least
 * one child accepts, and each child then filters for itself.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

class CompositeLogger extends RuntimeLogger {

  private final ImmutableList<RuntimeLogger> loggers;
  private final Level logLevel;

  CompositeLogger(Collection< RuntimeLogger> loggers) {
    Preconditions.checkArgument(!loggers.isEmpty(), "%s requires at least 1 logger.", getClass().getSimpleName());
    this.loggers = ImmutableList.copyOf(loggers);
    this.logLevel = highestLogLevel(this.loggers);
  }

  /**
   * Returns the level with the smallest int value, starting from OFF; for children at INFO (800)
   * and FINE (500) it yields FINE.
   */
  private Level highestLogLevel(Collection<RuntimeLogger> loggers) {
    Level logLevel = Level.OFF;
    for (RuntimeLogger logger : loggers) {
      if (logger.getLogLevel().intValue() < logLevel.intValue()) {
        logLevel = logger.getLogLevel();
      }
    }
    return logLevel;
  }

  @Override
  void injectLogs(List<LevelMessagePair> logEntries) {
    for (RuntimeLogger logger : loggers) {
      logger.injectLogs(logEntries);
    }
  }

  @Override
  Level getLogLevel() {
    return logLevel;
  }

  @Override
  protected void log(Level logLevel, Date date, String event, Throwable t) {
    for (RuntimeLogger logger : loggers) {
      logger.log(logLevel, date, event, t);
    }
  }

  @Override
  public void close() throws IOException {
    for (RuntimeLogger logger : loggers) {
      logger.close();
    }
  }
}
