/*
 * Sends a run together with its result to the client, which receives both through setRunResult
 * when the command is accepted.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * A Command transmitting the result of a run to the Client.
 * The result has to belong to the given run.
 */
@Immutable
public class RunResultCommand implements MasterToClientCommand {

    private static final long serialVersionUID = 7665706852350583302L;

    private final Run run;
    private final RunResult runResult;

    public RunResultCommand(Run run, RunResult runResult) {
        this.run = Preconditions.checkNotNull(run);
        this.runResult = Preconditions.checkNotNull(runResult);

        // The result must report the given run as its own, compared with equals; otherwise
        // construction fails with IllegalArgumentException, so the client never gets a result
        // paired with a different run.
        Preconditions.checkArgument(runResult.getRun().equals(run));
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.setRunResult(run, runResult);
    }

}
