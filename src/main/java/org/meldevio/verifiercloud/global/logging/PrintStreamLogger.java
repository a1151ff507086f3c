/*
 * Writes formatted entries to a print stream and filters them by its own level. Subclasses choose
 * the stream and decide in close whether it is closed.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

abstract class PrintStreamLogger extends RuntimeLogger {

  private final Level logLevel;
  private final PrintStream printStream;

  PrintStreamLogger(final PrintStream printStream, final Level logLevel) {
    this.printStream = Preconditions.checkNotNull(printStream);
    this.logLevel = Preconditions.checkNotNull(logLevel);
  }

  @Override
  public void log(Level eventLogLevel, Date date, String event, Throwable t) {
    // An empty or null event throws IllegalArgumentException before anything is written.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(event));
    if (wouldLog(eventLogLevel)) {
      printStream.println(formatLog(date, event));
    }
    // The stack trace check does not depend on the message level, only on the threshold being INFO
    // or more verbose.
    if (t != null && isTraceEnabled()) {
      t.printStackTrace(printStream);
    }
  }

  @Override
  public Level getLogLevel() {
    return logLevel;
  }

  @Override
  public void injectLogs(List<LevelMessagePair> logEntries) {
    for (LevelMessagePair logEntry : logEntries) {
      if (wouldLog(logEntry.getLevel())) {
        // Injected entries are already timestamped, so they are printed unchanged.
        printStream.println(logEntry.getMessage());
      }
    }
  }

  @Override
  public void close() throws IOException {
    printStream.close();
  }
}
