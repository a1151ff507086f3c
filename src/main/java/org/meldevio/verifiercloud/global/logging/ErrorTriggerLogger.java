/*
 * Forwards exceptions to an error trigger executor built from an optional command, and writes
 * nothing itself. Its level is used only for the shared level check; log reacts solely to calls
 * that carry a throwable, handing it over together with the event text.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.util.error_trigger.DefaultErrorTriggerExecutor;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;

/**
 * A {@link Logger} that passes logged exceptions to an error trigger.
 */
public class ErrorTriggerLogger extends RuntimeLogger {

  private final Level logLevel;
  private final ErrorTriggerExecutor errorTriggerExecutor;

  public ErrorTriggerLogger(Level logLevel, Optional<String> errorTriggerCommand) {
    this.logLevel = Preconditions.checkNotNull(logLevel);
    // The executor gets a null logger, so its own output is discarded.
    errorTriggerExecutor = new DefaultErrorTriggerExecutor(errorTriggerCommand, new NullLogger());
  }

  /**
   * Buffered entries hold no throwables, so there is nothing to forward.
   */
  @Override
  void injectLogs(List<LevelMessagePair> logEntries) {
    // Nothing to do
  }

  @Override
  Level getLogLevel() {
    return logLevel;
  }

  @Override
  protected void log(Level logLevel, Date date, String event, Throwable t) {
    if (t != null) {
      errorTriggerExecutor.executeErrorTrigger(t, event);
    }
  }

  @Override
  public void close() throws IOException {
    // Nothing to do
  }
}
