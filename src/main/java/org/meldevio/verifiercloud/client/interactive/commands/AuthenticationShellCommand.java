/*
 * Shell command that asks the connected master to authorize this client at a chosen access level,
 * using the local system username. It checks the connection first, maps the single level token to
 * an access level, then blocks on the authentication future. It reports either the resulting
 * authorization state or the failure message on the console.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.CheckedFuture;

import java.util.Iterator;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;

public class AuthenticationShellCommand extends AbstractShellCommand {

  private final UserConsole console;
  private final MasterConnection masterConnection;
  private final SystemInformationProvider sysInfoProvider;

  public AuthenticationShellCommand(MasterConnection masterConnection, UserConsole console,
      SystemInformationProvider sysInfoProvider) {
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.console = Preconditions.checkNotNull(console);
    this.sysInfoProvider = Preconditions.checkNotNull(sysInfoProvider);
  }

  @Override
  public String getCommandName() {
    return "auth";
  }

  @Override
  public ImmutableMap<String, String> argumentDescription() {
    return new ImmutableMap.Builder<String, String>().put("level",
        "Desired access level, may be 'user' or 'admin'.").build();
  }

  @Override
  public void process(String rawCommand, Iterator<String> remainingTokens)
      throws CommandParseException {

    // Checked before the tokens, so a disconnected client gets this error even when the level
    // argument is missing or invalid.
    if (!masterConnection.isConnected()) {
      throw new CommandParseException("Command requires connection to Master.");
    }

    if (!remainingTokens.hasNext()) {
      throw new CommandParseException("Missing access level.");
    }
    String desiredLevelInput = remainingTokens.next();
    ClientAccessLevel level;
    // Matching ignores case, so 'auth Admin' and 'auth ADMIN' both select ADMIN.
    if (desiredLevelInput.equalsIgnoreCase("user")) {
      level = ClientAccessLevel.USER;
    } else if (desiredLevelInput.equalsIgnoreCase("admin")) {
      level = ClientAccessLevel.ADMIN;
    } else {
      // An unknown level is reported on the console and ends the command without throwing, unlike
      // the missing-argument case above.
      console.println("Authenticating failed: invalid access level " + desiredLevelInput);
      return;
    }

    String username = sysInfoProvider.getUsername();

    CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> futureState =
        masterConnection.authenticate(level, username);
    ClientAuthorizationState newState;
    try {
      // checkedGet blocks the shell until the master answers; only AuthenticationFailedException
      // is caught here.
      newState = futureState.checkedGet();
    } catch (AuthenticationFailedException e) {
      console.println("Authenticating failed: " + e.getMessage());
      return;
    }

    console.println("Now authorized as " + newState);
  }

  @Override
  public String getHelpText() {
    // Help lists the two accepted level words after a tab.
    return getCommandName() + "\t" + "( user | admin )";
  }
}
