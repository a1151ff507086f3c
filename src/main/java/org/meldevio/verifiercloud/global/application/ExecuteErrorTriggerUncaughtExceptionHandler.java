/*
 * On an uncaught exception, logs the thread name and the exception message at SEVERE level, then
 * hands the thread and throwable to the error trigger executor. It does not stop the application,
 * unlike StopApplicationUncaughtExceptionHandler.
 */
package org.meldevio.verifiercloud.global.application;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;

public class ExecuteErrorTriggerUncaughtExceptionHandler implements UncaughtExceptionHandler {

  private final ErrorTriggerExecutor errorTriggerExecutor;

  private final Logger logger;

  @Inject
  public ExecuteErrorTriggerUncaughtExceptionHandler(ApplicationService app, ErrorTriggerExecutor errorTriggerExecutor, Logger logger) {
    this.errorTriggerExecutor = checkNotNull(errorTriggerExecutor);
    this.logger = checkNotNull(logger);
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // Only the message is logged, not the stack trace; a null message is formatted as "null".
    logger.logf(Level.SEVERE, "Uncaught exception in thread %s: %s", t.getName(), e.getMessage());

    errorTriggerExecutor.executeErrorTriggerForUncaughtException(t, e);
  }
}
