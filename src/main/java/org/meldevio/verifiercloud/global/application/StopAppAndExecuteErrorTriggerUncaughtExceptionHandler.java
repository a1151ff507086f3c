/*
 * Extends the stop handler so that the error trigger runs first. The superclass then logs the
 * exception and stops the application on a separate thread.
 */
package org.meldevio.verifiercloud.global.application;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;

public class StopAppAndExecuteErrorTriggerUncaughtExceptionHandler extends StopApplicationUncaughtExceptionHandler {

  private final ErrorTriggerExecutor errorTriggerExecutor;

  @Inject
  public StopAppAndExecuteErrorTriggerUncaughtExceptionHandler(ApplicationService app, ErrorTriggerExecutor errorTriggerExecutor, Logger logger) {
    super(app, logger);
    this.errorTriggerExecutor = checkNotNull(errorTriggerExecutor);
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // The trigger runs before the stop. If the trigger throws, super is never reached and no
    // shutdown thread starts.
    errorTriggerExecutor.executeErrorTriggerForUncaughtException(t, e);
    super.uncaughtException(t, e);
  }
}
