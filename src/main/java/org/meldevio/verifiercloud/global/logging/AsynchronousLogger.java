/*
 * Wraps another runtime logger so that writing happens on one background daemon thread instead of
 * the caller's. Level checks are answered by the wrapped logger. Entries, injected buffers and the
 * final close are queued on a single-thread executor, so they reach the wrapped logger in
 * submission order.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

public class AsynchronousLogger extends RuntimeLogger {

  private final RuntimeLogger logger;
  private final ExecutorService executionService;

  public AsynchronousLogger(RuntimeLogger logger) {
    this.logger = Preconditions.checkNotNull(logger);
    // A daemon thread does not keep the JVM alive if close is never called, and a single thread
    // keeps entries in order.
    ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Logging").build();
    executionService = Executors.newSingleThreadExecutor(threadFactory);
  }

  @Override
  void injectLogs(final List<LevelMessagePair> logEntries) {
    executionService.execute(new Runnable() {

      @Override
      public void run() {
        logger.injectLogs(logEntries);
      }
    });
  }

  @Override
  Level getLogLevel() {
    return logger.getLogLevel();
  }

  /**
   * The timestamp is taken in the calling thread, while formatting the message
   * is deferred to the logging thread.
   */
  @Override
  public void logf(final Level logLevel, final Throwable cause , final String formatString, final Object... args) {
    if (!wouldLog(logLevel)) {
      return;
    }
    // Captured here so the entry keeps the time of the call, not the time the queue reaches it.
    final Date date = getCurrentDate();
    try {
      // If the executor has already shut down, the entry is dropped silently.
      executionService.execute(new Runnable() {

        @Override
        public void run() {
          logger.log(logLevel,date, String.format(formatString, args), cause);
        }
      });
    } catch (RejectedExecutionException ignored) {
    }
  }

  @Override
  protected void log(final Level logLevel, final Date date, final String event, final Throwable t) {
    try {
      executionService.execute(new Runnable() {

        @Override
        public void run() {
          logger.log(logLevel, date, event, t);
        }
      });
    } catch (RejectedExecutionException ignored) {
    }
  }

  @Override
  public void close() throws IOException {
    // Closing runs as a queued task, so entries queued earlier are written before the wrapped
    // logger closes and the executor stops.
    executionService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          logger.close();
          executionService.shutdownNow();
        } catch (IOException e) {
          System.err.println("Can not close logger: " + e.getMessage());
        }
      }
    });
  }
}
