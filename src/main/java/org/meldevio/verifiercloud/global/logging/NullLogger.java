/*
 * Discards everything: its level is OFF and wouldLog is always false, so the inherited logf
 * returns before formatting any message.
 */
package org.meldevio.verifiercloud.global.logging;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

class NullLogger extends RuntimeLogger {

  @Override
  public void log(Level logLevel, Date date, String event, Throwable t) {
    // Do Nothing
  }

  @Override
  public Level getLogLevel() {
    return Level.OFF;
  }

  @Override
  public boolean wouldLog(Level level) {
    return false;
  }

  /**
   * Injected buffers are dropped as well.
   */
  @Override
  void injectLogs(List<LevelMessagePair> logEntries) {
    // Do nothing
  }

  @Override
  public void close() throws IOException {
    // Nothing to do
  }
}
