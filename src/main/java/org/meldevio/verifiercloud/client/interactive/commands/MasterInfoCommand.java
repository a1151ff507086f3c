/*
 * Shell command that prints information fetched from the master. With no argument it shows the
 * connection state and a detailed master description; with a sub command it shows a worker table,
 * one worker's description, or a run collection table. Each call first retrieves a fresh master
 * summary through a blocking future, and stops after printing the error when that fails.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.CheckedFuture;

import java.util.Iterator;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;

public class MasterInfoCommand extends AbstractShellCommand {

  private final MasterConnection masterConnection;
  private final UserConsole console;

  public MasterInfoCommand(MasterConnection masterConnection, UserConsole console) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.console = Preconditions.checkNotNull(console);
  }

  @Override
  public String getCommandName() {
    return "info";
  }

  @Override
  public void process(String rawCommand, Iterator<String> command) throws CommandParseException {

    // The authorization state is read before the summary request, and printed only when no sub
    // command follows.
    ClientAuthorizationState state = masterConnection.getAuthorization();

    if (!command.hasNext()) {
      // no sub command given: show the connection state as well
      printConnectionState(state);
    }

    Optional<MasterSummary> optionalMasterSummary = getMasterSummary();

    // getMasterSummary has already printed the reason, so nothing more is shown here.
    if (!optionalMasterSummary.isPresent()) {
      return;
    }

    MasterSummary masterSummary = optionalMasterSummary.get();

    if (!command.hasNext()) {
      console.println(masterSummary.getDetailedDescription());
      return;
    }

    // Sub commands match exactly and case-sensitively, unlike worker hostnames below.
    String subCommand = command.next();
    if (subCommand.equals("workers")) {
      console.println("Current workers:");
      console.println(masterSummary.getTabularWorkerView());

    } else if (subCommand.equals("worker") && command.hasNext()) {
      String workerName = command.next();
      for (WorkerSummary worker : masterSummary.getWorkerSummaries()) {
        // Hostnames compare ignoring case and the first match wins, e.g. 'info worker NODE1' finds
        // a worker named node1.
        if (worker.getWorkerHostname().equalsIgnoreCase(workerName)) {
          console.println(worker.getFullDescription());
          return;
        }
      }
      console.println("Worker '" + workerName + "' unknown.");

    } else if (subCommand.equals("runs")) {
      console.println(masterSummary.getTabularRunCollectionsView());

    } else {
      throw new CommandParseException("Wrong usage of info command.");
    }
  }

  /**
   * Turns the checked failure into an absent Optional after printing its message, so callers only
   * test presence.
   */
  private Optional<MasterSummary> getMasterSummary() {
    CheckedFuture<MasterSummary, MasterSummaryNotRetrievableException> futureMasterSummary =
        masterConnection.getMasterSummary();
    MasterSummary masterSummary;
    try {
      masterSummary = futureMasterSummary.checkedGet();
      return Optional.of(masterSummary);
    } catch (MasterSummaryNotRetrievableException e) {
      console.println("Cannot print summary: " + e.getMessage());
      return Optional.absent();
    }
  }

  private void printConnectionState(ClientAuthorizationState state) {
    // The state's toString is lower-cased for display.
    console.println("Connection state: " + state.toString().toLowerCase());
  }

  @Override
  public String getHelpText() {
    return getCommandName() + "\t" + "[ workers | worker <hostname> | runs ]";
  }
}
