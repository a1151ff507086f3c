package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;

/**
 * A command informing the client that a request he sent to the master
 * could not be processed due to insufficient rights.
 */
@Immutable
public class AccessDeniedCommand implements MasterToClientCommand {

    private static final long serialVersionUID = -3410492933352800452L;

    private final UUID requestID;

    /**
     * Rejects a null request ID at construction, so every instance carries an ID the client can
     * match to its request.
     */
    public AccessDeniedCommand(UUID pRequestID) {
        requestID = Preconditions.checkNotNull(pRequestID);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        // Delivered as an ordinary request failure with a fixed reason text.
        api.requestFailed("Insufficient rights for this command.", requestID);
    }

}
