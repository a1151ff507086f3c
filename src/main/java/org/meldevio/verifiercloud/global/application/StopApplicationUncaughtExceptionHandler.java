/*
 * Logs the uncaught exception with its stack trace, then starts a thread named shutdown-thread
 * that calls stop on the application service. If stop throws anything, the failure is logged and
 * the JVM exits with status 2.
 */
package org.meldevio.verifiercloud.global.application;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;

public class StopApplicationUncaughtExceptionHandler implements UncaughtExceptionHandler {

  private ApplicationService app;

  private Logger logger;

  @Inject
  public StopApplicationUncaughtExceptionHandler(ApplicationService app, Logger logger) {
    this.app = checkNotNull(app);
    this.logger = checkNotNull(logger);
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    logger.logf(Level.SEVERE, e, "Stopping because of uncaught exception.");

    // Stop runs on a new thread, so the handler returns at once without waiting for shutdown to
    // finish.
    Thread shutdown = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          app.stop();
        } catch (Throwable t) {
          logger.logf(Level.SEVERE, t, "Could not stop the client: %s", t.getMessage());
          // Exit status 2 is used only when stopping itself fails.
          System.exit(2);
        }
      }
    });

    shutdown.setName("shutdown-thread");

    shutdown.start();
  }

  public Logger getLogger() {
    return logger;
  }

}
