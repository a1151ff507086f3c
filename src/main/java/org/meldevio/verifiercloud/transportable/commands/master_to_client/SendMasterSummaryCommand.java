/*
 * Answers a client's request for the master's summary by carrying the summary and the request ID
 * to the client API's setMasterSummary, so the reply can be matched to the request that asked for
 * it.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;

@Immutable
public class SendMasterSummaryCommand implements MasterToClientCommand {

    private static final long serialVersionUID = -794425306375718754L;

    private final MasterSummary masterSummary;
    private final UUID requestID;

    /**
     * A null summary or request ID throws NullPointerException as soon as the command is built.
     */
    public SendMasterSummaryCommand(MasterSummary masterSummary, UUID requestID) {
        this.masterSummary = Preconditions.checkNotNull(masterSummary);
        this.requestID = Preconditions.checkNotNull(requestID);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.setMasterSummary(masterSummary, requestID);
    }

}
