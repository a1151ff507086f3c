/*
 * Base for loggers that write immediately and can take a buffer of earlier entries through
 * injectLogs.
 */
package org.meldevio.verifiercloud.global.logging;

import java.util.List;
import java.util.logging.Level;

/**
 * Logger that logs directly. Conceptional separation from {@link InitialLogger}.
 *
 */
public abstract class RuntimeLogger extends Logger {

  abstract void injectLogs(List<LevelMessagePair> logEntries);

  @Override
  public void logf(Level logLevel, Throwable cause, String formatString, Object... args) {
    // Checks the level first so disabled messages are never formatted.
    if (wouldLog(logLevel)) {
      log(logLevel, getCurrentDate(), String.format(formatString, args), cause);
    }
  }
}
