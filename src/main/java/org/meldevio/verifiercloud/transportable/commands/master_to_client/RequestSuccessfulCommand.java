package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;

/**
 * A command informing the client that a request he sent to the master
 * could be processed successfully.
 */
@Immutable
public class RequestSuccessfulCommand implements MasterToClientCommand {

    private static final long serialVersionUID = -332421188668729647L;

    private final UUID requestID;

    /**
     * A null request ID throws NullPointerException, so every instance carries an ID the client
     * can match to its request.
     */
    public RequestSuccessfulCommand(UUID pRequestID) {
        requestID = Preconditions.checkNotNull(pRequestID);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.requestSuccessful(requestID);
    }

}
