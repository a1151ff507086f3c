/*
 * Shell command that changes the scheduling priority of one run collection on the master. It reads
 * a run collection id and a priority name from the tokens, sends the change request, and waits for
 * the result before printing success or the failure message.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.CheckedFuture;

import java.util.Iterator;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.Success;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

public class ChangePriorityShellCommand extends AbstractShellCommand {

  private MasterConnection masterConnection;
  private final UserConsole console;

  public ChangePriorityShellCommand(MasterConnection masterConnection, UserConsole console) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.console = Preconditions.checkNotNull(console);
  }

  @Override
  public String getCommandName() {
    return "renice";
  }

  @Override
  public void process(String rawCommand, Iterator<String> remainingTokens)
      throws CommandParseException {

    // Missing arguments are parse errors, whereas an unrecognised priority name is only reported
    // on the console.
    if (!remainingTokens.hasNext()) {
      throw new CommandParseException("Missing runCollectionId.");
    }
    String runCollectionId = remainingTokens.next();

    if (!remainingTokens.hasNext()) {
      throw new CommandParseException("Missing priority.");
    }
    SchedulingPriority priority;
    try {
      // valueOf matches the exact constant name, case included; any other spelling throws
      // IllegalArgumentException and ends the command here.
      priority = SchedulingPriority.valueOf(remainingTokens.next());
    } catch (IllegalArgumentException e) {
      console.println("Illegal priority.");
      return;
    }

    CheckedFuture<Success, RequestFailureException> changeRunCollectionPriority =
        masterConnection.changeRunCollectionPriority(runCollectionId, priority);
    try {
      // Blocks until the master replies; the Success value itself is not needed, only the absence
      // of an exception.
      changeRunCollectionPriority.checkedGet();
      console.println("Successfully changed priority.");
    } catch (RequestFailureException e) {
      console.println(e.getMessage());
    }
  }

  @Override
  public String getHelpText() {
    // The choices are built from SchedulingPriority.values(), so the help stays in step with the
    // names valueOf accepts.
    return getCommandName() + "\t" + " runCollectionId " + "( "
        + Joiner.on(", ").join(SchedulingPriority.values()) + " )";
  }

}
