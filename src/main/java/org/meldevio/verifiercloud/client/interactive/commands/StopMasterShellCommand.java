/*
 * Implements the "shutdown" command, which asks the master to stop and ignores any arguments. The
 * call blocks on the returned future, and a RequestFailureException is printed to the console
 * instead of being passed on, so the shell keeps running whether or not the request succeeds.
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

public class StopMasterShellCommand extends AbstractShellCommand {

  private final MasterConnection masterConnection;
  private final UserConsole console;
  
  public StopMasterShellCommand(final MasterConnection masterConnection, final UserConsole console) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.console = Preconditions.checkNotNull(console);
  }

  @Override
  public String getCommandName() {
    return "shutdown";
  }

  @Override
  public void process(final String rawCommand, final Iterator<String> tokens) throws CommandParseException {
    try {
      CheckedFuture<Success, RequestFailureException> stopMaster = masterConnection.stopMaster();
      // checkedGet blocks until the master answers, so the confirmation below is printed only
      // after the request has succeeded.
      stopMaster.checkedGet();
      console.println("Master is shutting down.");
    } catch (RequestFailureException e) {
      console.println(e.getMessage());
    }
  }
  
  @Override
  public String getHelpText() {
    return getCommandName();
  }
}
