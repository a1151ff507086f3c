/*
 * Shell command that stops the client application service and then prints a quitting message; any
 * arguments after the command name are ignored.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import java.util.Iterator;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.global.application.ApplicationService;

public class ExitShellCommand extends AbstractShellCommand {

  private final ApplicationService client;
  private final UserConsole console;

  public ExitShellCommand(ApplicationService client, UserConsole console) {
    this.client = client;
    this.console = console;
  }

  @Override
  public String getCommandName() {
    return "exit";
  }

  @Override
  public void process(String rawCommand, Iterator<String> remainingTokens)
      throws CommandParseException {
    // The service is stopped before the message is printed, so the notice appears only after
    // stop() returns.
    client.stop();
    console.println("Quitting...");
  }
}
