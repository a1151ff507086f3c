/*
 * Reacts to an exception escaping a thread it is installed on. It logs the exception at SEVERE,
 * passes the thread and throwable to the error trigger executor, and then starts a new thread that
 * reloads the web application through the injected WebAppReloader. The constructor builds one
 * ReloderRunnable, and every reload thread reuses it. That runnable calls the no-argument reload
 * and logs either success or the ApplicationInitializationException. The handler returns as soon
 * as the reload thread is started and does not wait for it.
 */
package org.meldevio.verifiercloud.client.applications.webclient.exception_handling;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;

/**
 * Handles uncaught exceptions: runs the error triggers and reloads the web application.
 *
 */
public class WebClientUncaughtExceptionHandler
    implements
      Thread.UncaughtExceptionHandler {

  
  private final ReloderRunnable reloderRunnable;
  

  private final ErrorTriggerExecutor errorTriggerExecutor;
  
  private final Logger logger;

  @Inject
  public WebClientUncaughtExceptionHandler(WebAppReloader webAppReloader,
      ErrorTriggerExecutor errorTriggerExecutor,
      Logger logger) {
    this.logger = Preconditions.checkNotNull(logger);
    this.errorTriggerExecutor = Preconditions.checkNotNull(errorTriggerExecutor);
    // The reloader is null-checked inside ReloderRunnable's constructor rather than here.
    reloderRunnable = new ReloderRunnable(webAppReloader, logger);
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    logger.logf(Level.SEVERE, e, "Uncaught exception %s  in thread %s: %s.",
        e.getClass().getSimpleName(), t, e.getMessage());
    errorTriggerExecutor.executeErrorTriggerForUncaughtException(t, e);
    
    // A new thread is started for each uncaught exception, all named after this class. Several
    // exceptions in a row start several reload threads that may run at the same time.
    Thread reloaderThread = new Thread(reloderRunnable,
        WebClientUncaughtExceptionHandler.class.getSimpleName());
    reloaderThread.start();
  }


  private static class ReloderRunnable implements Runnable {
    
    private final WebAppReloader webAppReloader;
    
    private final Logger logger;


    public ReloderRunnable(WebAppReloader webAppReloader, Logger logger) {

      this.webAppReloader = Preconditions.checkNotNull(webAppReloader);
      this.logger = Preconditions.checkNotNull(logger);
    }

    @Override
    public void run() {
      logger.logf(Level.INFO, "Reloading application.");
      try {
        webAppReloader.reload();
        logger.logf(Level.INFO, "Reloaded application.");
      } catch (ApplicationInitializationException exception) {
        logger.logf(Level.SEVERE, exception, "Cannot reload web app: %s",
            exception.getMessage());
      }
    }
  }

}
