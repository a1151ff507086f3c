/*
 * Runs a command line through /bin/sh -c and returns what it printed on standard output.
 * executeProcess reads the output to its end, then waits for the exit status, and turns a non-zero
 * status into ProcessExecutionException. I/O errors and interrupts are logged instead, and the
 * lines read so far are returned.
 */
package org.meldevio.verifiercloud.global.processes;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;

public class ProcessExecutor {

  private final Logger logger;

  public ProcessExecutor(Logger pLogger) {
    this.logger = pLogger;
  }

  /**
   * Backslashes must be doubled first, or the backslashes added for $, ` and " would be doubled
   * too; input a$b"c becomes a\$b\"c.
   */
  public static final String escapeCommand(String originalCommand) {
    // escape backslash, dollarmark, backtick and double quotes for 'sh -c "..."'
    return originalCommand.replace("\\", "\\\\").replace("$", "\\$").replace("`", "\\`")
        .replace("\"", "\\\"");
  }

  public String executeProcess(String pCommand) throws ProcessExecutionException {
    List<String> inputLines = Lists.newArrayList();
    Process proc = null;

    try {
      String[] cmd = {"/bin/sh", "-c", pCommand};
      // Standard error is discarded so that it cannot fill an unread pipe.
      proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();

      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(proc.getInputStream(), Charsets.UTF_8));) {

        String line;
        // All output is read before waitFor, because a child that writes more than the pipe holds
        // would block and never exit.
        while ((line = reader.readLine()) != null) {
          inputLines.add(line);
        }
      }
      int exitValue = proc.waitFor();

      if (exitValue != 0) {
        logger.logf(Level.WARNING, "Exit value of command '%s' was %d", pCommand, exitValue);
        // The catch below handles only InterruptedException and IOException, so this exception
        // reaches the caller.
        throw new ProcessExecutionException(exitValue);
      }
    } catch (InterruptedException | IOException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that was cleared when waitFor threw.
        Thread.currentThread().interrupt();
      }
      if (proc != null) {
        proc.destroy();
      }
      logger.logf(Level.SEVERE, e, "Problem while executing command '%s': %s", pCommand,
          e.getMessage());
    }

    // Lines are joined without a trailing newline, so a command with no output yields an empty
    // string.
    return Joiner.on("\n").join(inputLines);
  }
}
