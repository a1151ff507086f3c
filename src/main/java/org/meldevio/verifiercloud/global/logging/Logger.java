/*
 * Defines the logging contract shared by the buffering and runtime loggers: a level threshold, a
 * timestamped log call, format-string convenience methods and close. Levels compare by their int
 * value, where higher means more severe.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public abstract class Logger {

  public static final String LOGLEVEL_ANNOTATION = "logLevel";
  public static final ImmutableList<String> POSSIBLE_SETTINGS = ImmutableList.of(
      "SEVERE",
      "WARNING",
      "INFO",
      "CONFIG",
      "FINE",
      "FINER",
      "FINEST",
      "ALL"
  );

  private static final String ISO_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat(ISO_TIME_FORMAT);

  abstract Level getLogLevel();

  /**
   * A message passes when its level is at or above the threshold; a FINE (500) message is dropped
   * under INFO (800).
   */
  public boolean wouldLog(Level level) {
    return level.intValue() >= getLogLevel().intValue();
  }

  protected abstract void log(Level logLevel, Date date, String event, Throwable t);

  /**
   * Stack traces are wanted when the threshold is INFO or more verbose; under WARNING they are
   * left out.
   */
  boolean isTraceEnabled() {
    return getLogLevel().intValue() <= Level.INFO.intValue();
  }

  public void logf(Level logLevel, String formatString, Object... args) {
    logf(logLevel, null, formatString, args);
  }

  public abstract void logf(Level logLevel, Throwable cause, String formatString, Object... args);

  /**
   * Flush and close the logger. Do not call this method, unless you are sure that nobody
   * else will use the logger instance anymore.
   */
  public abstract void close() throws IOException;

  static Date getCurrentDate() {
    return new Date(System.currentTimeMillis());
  }

  /**
   * Produces the time to the second, then a colon, a space and the message.
   */
  static String formatLog(Date time, String message) {
    // date format is not thread safe!
    String timeString;
    synchronized (DATE_FORMAT) {
      timeString = DATE_FORMAT.format(time);
    }
    return timeString + ": " + message;
  }
}
