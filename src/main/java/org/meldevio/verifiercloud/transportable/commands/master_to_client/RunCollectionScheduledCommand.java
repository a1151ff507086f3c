package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;

/**
 * A Command informing the Client that the run collection he
 * sent to the master has been successfully scheduled.
 * It is transmitted to the client via a @code{runCollectionSuccessfullyScheduled(...)} call.
 */
@Immutable
public class RunCollectionScheduledCommand implements MasterToClientCommand {

    private static final long serialVersionUID = 2L;

    private final UUID requestID;

    /**
     * The request ID must be non-null. It is the only data carried, linking the notice to the
     * client's submission.
     */
    public RunCollectionScheduledCommand(UUID requestID) {
        this.requestID = Preconditions.checkNotNull(requestID);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        // Reported through a dedicated callback, not the generic requestSuccessful path.
        api.runCollectionSuccessfullyScheduled(requestID);
    }

}
