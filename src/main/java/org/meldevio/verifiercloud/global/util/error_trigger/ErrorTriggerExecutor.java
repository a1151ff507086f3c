/*
 * Ways to report an error: a message, a throwable with context, or an uncaught exception in a
 * thread.
 */
package org.meldevio.verifiercloud.global.util.error_trigger;

public interface ErrorTriggerExecutor {

  void executeErrorTrigger(String errorMessage);

  void executeErrorTrigger(Throwable t, String message);

  void executeErrorTriggerForUncaughtException(Thread t, Throwable e);
}
