/*
 * Stands in as the logger before configuration is known. Until a runtime logger is set, it accepts
 * every level and stores each entry in a list, already timestamped and formatted. setActualLogger
 * hands that list to the new logger via injectLogs, and from then on every call is delegated.
 * close does nothing if no logger was set.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * Logger that buffers all messages until the actual {@link Logger} is constructed
 * based on configured options.
 *
 */
public class InitialLogger extends Logger {

  private RuntimeLogger actualLogger = null;
  private final List<LevelMessagePair> logMessages = Lists.newArrayList();

  InitialLogger() {
    //prohibit others from instantiating
  }

  @Override
  public Level getLogLevel() {
    if (actualLogger != null) {
      return actualLogger.getLogLevel();
    }
    // Everything is kept while buffering, because the final level is not yet known.
    return Level.ALL;
  }

  @Override
  public void log(Level logLevel, Date date, String event, Throwable t) {
    if (actualLogger != null) {
      actualLogger.log(logLevel, date, event, t);
    } else {

      String message = formatLog(date, event);
      logMessages.add(new LevelMessagePair(logLevel, message));
    }
  }

  @Override
  public void logf(Level logLevel, Throwable cause, String formatString, Object... args) {
    if (actualLogger != null) {
      actualLogger.logf(logLevel, cause, formatString, args);
    } else {
      // Formats eagerly so the buffered entry holds the final text.
      log(logLevel, getCurrentDate(), String.format(formatString, args), cause);
    }
  }

  @Override
  public boolean wouldLog(Level level) {
    if (actualLogger != null) {
      return actualLogger.wouldLog(level);
    }
    return true;
  }

  public void setActualLogger(RuntimeLogger logger) {
    this.actualLogger = Preconditions.checkNotNull(logger);
    actualLogger.injectLogs(logMessages);
  }

  @Override
  public void close() throws IOException {
    if (actualLogger != null) {
      actualLogger.close();
    }
  }
}
