/*
 * Implements every error-trigger call as a no-op, so reporting an error starts no process.
 */
package org.meldevio.verifiercloud.global.util.error_trigger;

public class DummyErrorTriggerExecutor implements ErrorTriggerExecutor {

  @Override
  public void executeErrorTrigger(String errorMessage) {
  }

  @Override
  public void executeErrorTrigger(Throwable t, String event) {
  }

  @Override
  public void executeErrorTriggerForUncaughtException(Thread t, Throwable e) {
  }
}
