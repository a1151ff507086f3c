/*
 * Although it sits in the master-to-worker package, it implements MasterToClientCommand. It
 * therefore uses the client-side MasterAbstraction and ClientAPI.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.MasterToClientCommand;

@Immutable
public class ShutdownInformationCommand implements MasterToClientCommand
{
  private static final long serialVersionUID = -127894749791173913L;

  public ShutdownInformationCommand()
  {

  }

  @Override
  public void acceptAPI(MasterAbstraction pSender, ClientAPI pApi)
  {
    // Only the sending master handle is passed, because the command itself holds no state.
    pApi.masterShuttingDownInformation(pSender);
  }

}
