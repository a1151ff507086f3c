/*
 * Delivers a run's result as zipped file content to the client, tagged with the run id and the ID
 * of the request it answers; the client API receives all three through setRunResult.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import java.util.UUID;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class RunResultAsZipCommand implements MasterToClientCommand {

    private static final long serialVersionUID = 2L;

    private final FileContent runResultAsZip;
    private final String runId;
    private final UUID requestID;

    /**
     * Every argument is checked for null here, so a command that reaches acceptAPI always holds
     * all three values.
     */
    public RunResultAsZipCommand(String runId, FileContent runResultAsZip, UUID requestID) {
        this.runId = Preconditions.checkNotNull(runId);
        this.runResultAsZip = Preconditions.checkNotNull(runResultAsZip);
        this.requestID = Preconditions.checkNotNull(requestID);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.setRunResult(runId, runResultAsZip, requestID);
    }

}
