/*
 * Implements "cancel <id>", which asks the master to stop one run collection and waits for its
 * answer. A missing id raises CommandParseException, while a failed request is printed to the
 * console instead of being thrown. Any tokens after the id are ignored.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.CheckedFuture;

import java.util.Iterator;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.Success;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;

public class StopRunCollectionCommand extends AbstractShellCommand {
  
  private final MasterConnection masterConnection;
  private final UserConsole console;

  public StopRunCollectionCommand(final MasterConnection masterConnection, final UserConsole console) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.console = Preconditions.checkNotNull(console);
  }

  @Override
  public String getCommandName() {
    return "cancel";
  }

  @Override
  public void process(final String rawCommand, final Iterator<String> remainingTokens) throws CommandParseException {
    if (!remainingTokens.hasNext()) {
      throw new CommandParseException("Missing parameter: run collection id");
    }
    // The id is passed to the master unchanged, with no local format check.
    String id = remainingTokens.next();
    CheckedFuture<Success, RequestFailureException> stopRunCollection = masterConnection.stopRunCollection(id);

    try {
      // Blocks until the master answers, so the success message is printed only after the stop has
      // been confirmed.
      stopRunCollection.checkedGet();
      console.println("Successfully stopped run collection.");
    } catch (RequestFailureException e) {
      console.println("Failed to stop run collection: " + e.getMessage());
    }
    
  }

  @Override
  public String getHelpText() {
    // Produces "cancel\t<run-collection-ID>".
    return new StringBuilder().append(getCommandName()).append("\t").append("<run-collection-ID>").toString();
  }
}
