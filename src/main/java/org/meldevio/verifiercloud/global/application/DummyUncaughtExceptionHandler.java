/*
 * An uncaught exception handler that drops every exception, so nothing is logged or triggered and
 * the thread just ends.
 */
package org.meldevio.verifiercloud.global.application;

import java.lang.Thread.UncaughtExceptionHandler;

public class DummyUncaughtExceptionHandler implements UncaughtExceptionHandler {

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // ignore the exception
  }
}
