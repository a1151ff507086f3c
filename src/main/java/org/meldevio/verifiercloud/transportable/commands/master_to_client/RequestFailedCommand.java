package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;

/**
 * A command informing the client that a request he sent to the master
 * could not be processed for some reason.
 */
@Immutable
public class RequestFailedCommand implements MasterToClientCommand {

    private static final long serialVersionUID = -4359244149289653038L;

    private final String reason;
    private final UUID   requestID;

    /**
     * A null request ID throws NullPointerException. A null or empty reason then throws
     * IllegalArgumentException, so every instance carries a non-empty reason.
     */
    public RequestFailedCommand(String reason, UUID requestID) {
        this.reason = reason;
        this.requestID = Preconditions.checkNotNull(requestID);

        Preconditions.checkArgument(!Strings.isNullOrEmpty(reason));
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.requestFailed(reason, requestID);
    }

}
