/*
 * Holds one buffered entry: its level and its already formatted text.
 */
package org.meldevio.verifiercloud.global.logging;

import java.util.logging.Level;

/**
 * Tuple of log level and message.
 *
 */
class LevelMessagePair {

  private final Level level;
  private final String logMessage;

  LevelMessagePair(final Level level, final String logMessage) {
    this.level = level;
    this.logMessage = logMessage;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return logMessage;
  }

  /**
   * True when this entry's level is at or above the given threshold, e.g. WARNING (900) against
   * INFO (800).
   */
  public boolean isRelevant(Level level) {
    return this.level.intValue() >= level.intValue();
  }
}
