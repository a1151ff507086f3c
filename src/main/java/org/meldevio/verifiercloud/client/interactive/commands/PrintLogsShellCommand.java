/*
 * Shell command that prints the messages held by the in-memory logger for a requested logging
 * level, one message per console line; with no argument it asks for Level.ALL.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;

public class PrintLogsShellCommand extends AbstractShellCommand {

  private final MemoryLogger logger;
  private final UserConsole console;

  public PrintLogsShellCommand(MemoryLogger logger, UserConsole console) {
    this.logger = Preconditions.checkNotNull(logger);
    this.console = Preconditions.checkNotNull(console);
  }

  @Override
  public String getCommandName() {
    return "logs";
  }

  @Override
  public void process(String rawCommand, Iterator<String> remainingTokens)
      throws CommandParseException {

    Level requestLevel = Level.ALL;
    if (remainingTokens.hasNext()) {
      String parameter = remainingTokens.next();
      try {
        // Input is upper-cased before Level.parse, so 'warning' becomes WARNING; parse also
        // accepts numeric level values such as '900'.
        requestLevel = Level.parse(parameter.toUpperCase());
      } catch (IllegalArgumentException e) {
        // An unknown level name becomes a parse error that names the rejected parameter.
        throw new CommandParseException(parameter + " not allowed.");
      }
    }

    List<String> logMessages = logger.getLogs(requestLevel);
    for (String message : logMessages) {
      console.println(message);
    }
  }

  @Override
  public String getHelpText() {
    // The help lists the standard levels from most to least verbose, leaving out CONFIG and OFF
    // even though parse accepts them.
    Level[] levels =
        new Level[] {Level.ALL, Level.FINEST, Level.FINER, Level.FINE, Level.INFO, Level.WARNING,
            Level.SEVERE};
    return getCommandName() + "\t[ " + Joiner.on(" | ").join(levels) + " ]";
  }
}
