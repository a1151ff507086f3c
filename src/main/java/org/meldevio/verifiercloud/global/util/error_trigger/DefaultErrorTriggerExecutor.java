/*
 * Runs an optional external command when the application reports an error and feeds it the error
 * text on standard input. The two overloads that take a throwable build a text from a heading line
 * and the stack trace, then pass it to the string variant. The string variant starts the command,
 * writes the text as UTF-8, closes the command's input and waits for it to exit. When no command
 * is configured, every call does nothing.
 */
package org.meldevio.verifiercloud.global.util.error_trigger;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;

public class DefaultErrorTriggerExecutor implements ErrorTriggerExecutor {

  /**
   * Absent when no error-trigger-command is bound, and then no process is started.
   */
  private final Optional<String> errorTriggerCommand;
  private final Logger logger;

  @Inject
  public DefaultErrorTriggerExecutor(@Named("error-trigger-command") final Optional<String> errorTriggerCommand,
      final Logger logger) {
    this.errorTriggerCommand = checkNotNull(errorTriggerCommand);
    this.logger = checkNotNull(logger);
  }

  @Override
  public void executeErrorTrigger(String errorMessage) {
    if (!errorTriggerCommand.isPresent()) {
      return;
    }

    logger.logf(Level.INFO, "Executing error trigger %s.", errorTriggerCommand.get());

    Process errorTrigger;
    try {
      // The whole string is the program path; it is not split into arguments. The trigger's stdout
      // and stderr go to this process's stdout and stderr.
      errorTrigger = new ProcessBuilder(errorTriggerCommand.get())
          .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT)
          .start();
    } catch (final IOException e) {
      logger.logf(Level.WARNING, "Io error during error trigger execution: %s", e.getMessage());
      return;
    }

    PrintStream stdOut;
    try {
      stdOut = new PrintStream(errorTrigger.getOutputStream(), false, Charsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // Every JVM supports UTF-8, so this branch is not expected to run.
      throw new RuntimeException(e);
    }
    stdOut.print(errorMessage);
    // Closing stdin gives the trigger end of input. Without it, a trigger that reads until end of
    // input would never exit, and waitFor would block.
    stdOut.close();

    try {
      final int exitCode = errorTrigger.waitFor();
      if (exitCode != 0) {
        logger.logf(Level.WARNING, "Error trigger's exit code was: %d", exitCode);
      }
    } catch (final InterruptedException e) {
      logger.logf(Level.WARNING, "Interrupted during error trigger execution: %s", e.getMessage());
      // Restores the interrupt flag that waitFor cleared, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void executeErrorTrigger(Throwable t, String event) {
    // For the event "Startup failed", the text is "Startup failed", a newline, the stack trace and
    // a final newline.
    final StringBuilder errorMessage = new StringBuilder()
        .append(event).append('\n')
        .append(Throwables.getStackTraceAsString(t))
        .append("\n");
    executeErrorTrigger(errorMessage.toString());
  }

  @Override
  public void executeErrorTriggerForUncaughtException(Thread t, Throwable e) {
    final StringBuilder errorMessage = new StringBuilder()
        .append("Uncaught exception in thread ").append(t.getName()).append("\n")
        .append(Throwables.getStackTraceAsString(e))
        .append("\n");

    executeErrorTrigger(errorMessage.toString());
  }
}
