package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * Logger that writes all log messages into a {@link List} in memory.
 *
 */
public class MemoryLogger extends RuntimeLogger {

  /**
   * Only grows, because nothing removes entries.
   */
  private final List<LevelMessagePair> logMessages = Lists.newArrayList();

  /**
   * Return log messages, starting from a certain log level.
   * @param minLevel The minimum log level.
   * @return A new list of all log messages
   *         that are at least at the given log level.
   * @throws NullPointerException If the argument is null.
   */
  public List<String> getLogs(Level minLevel) {
    Preconditions.checkNotNull(minLevel);
    List<String> filteredList = Lists.newArrayList();
    for (LevelMessagePair msg : logMessages) {
      if (msg.isRelevant(minLevel)) {
        filteredList.add(msg.getMessage());
      }
    }
    return filteredList;
  }

  @Override
  public Level getLogLevel() {
    // Accepts every level, and filtering happens only when reading through getLogs.
    return Level.ALL;
  }

  @Override
  public void log(Level logLevel, Date date, String event, Throwable t) {
    // The timestamp goes into the stored text, the same form as entries injected from
    // InitialLogger.
    String message = formatLog(date, event);
    logMessages.add(new LevelMessagePair(logLevel, message));
  }

  @Override
  public boolean wouldLog(Level level) {
    return true;
  }

  @Override
  public void injectLogs(List<LevelMessagePair> logEntries) {
    // Injected entries are appended after any already stored and keep their level for getLogs.
    logMessages.addAll(logEntries);
  }

  @Override
  public void close() throws IOException {
    // Nothing to do
  }
}
