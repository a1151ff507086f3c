/*
 * Carries a failed run and the exception that caused it to the client, where both are handed to
 * the client API's markRunAsCanceled once the command is accepted.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.transportable.run.Run;

/**
 * A Command informing the Client that a run he requested failed.
 */
public class RunFailedCommand implements MasterToClientCommand {

    private static final long serialVersionUID = 1L;

    private final Run run;
    private final Exception reason;

    /**
     * Both arguments are required; a null run or reason throws NullPointerException when the
     * command is built rather than later on the client.
     */
    public RunFailedCommand(Run run, Exception reason) {
        this.run = Preconditions.checkNotNull(run);
        this.reason = Preconditions.checkNotNull(reason);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.markRunAsCanceled(run, reason);
    }

}
