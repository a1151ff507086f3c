package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;

/**
 * A Command transmitting the current ClientAccessLevel of the current client to the client.
 * It is transmitted to the client via a @code{setAuthenticationStatus(level, reqestId)} call.
 */
@Immutable
public class UpdateClientAuthStateCommand implements MasterToClientCommand {

    /**
     * Both ends must use the same value. Changing it makes instances sent by the other side fail
     * to deserialize.
     */
    private static final long serialVersionUID = -1468535266875877264L;

    private final ClientAccessLevel level;
    private final UUID reqestId;

    /**
     * Both the access level and the request ID are required. A null throws NullPointerException
     * before the command can be sent.
     */
    public UpdateClientAuthStateCommand(ClientAccessLevel level, UUID reqestId) {
        this.level = Preconditions.checkNotNull(level);
        this.reqestId = Preconditions.checkNotNull(reqestId);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.setAuthenticationStatus(level, reqestId);
    }

}
