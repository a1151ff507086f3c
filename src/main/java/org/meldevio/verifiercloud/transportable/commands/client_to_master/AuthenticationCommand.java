/*
 * Client command asking the master to authenticate the sender under a user name at a requested
 * access level. acceptAPI passes the sender, level, name and request ID to
 * ClientToMasterAPI.authenticateUser.
 */
package org.meldevio.verifiercloud.transportable.commands.client_to_master;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;

@Immutable
public class AuthenticationCommand extends ClientToMasterCommand {

  private static final long serialVersionUID = -1172179951779994867L;
  private final ClientAccessLevel desiredLevel;
  private final String username;

  public AuthenticationCommand(ClientAccessLevel desiredAccessLevel, String username) {
    this.desiredLevel = Preconditions.checkNotNull(desiredAccessLevel);
    // Both values must be non-null, though an empty user name is not rejected here.
    this.username = Preconditions.checkNotNull(username);
  }

  @Override
  public void acceptAPI(ClientAbstraction sender, ClientToMasterAPI api) {
    api.authenticateUser(sender, desiredLevel, username, getRequestId());
  }
}
