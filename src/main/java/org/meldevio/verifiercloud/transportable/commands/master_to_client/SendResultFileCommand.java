/*
 * Carries the content of one result file and the ID of the request it answers to the client, which
 * receives both through setResultFile.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

@Immutable
public class SendResultFileCommand implements MasterToClientCommand {

    private static final long serialVersionUID = 321201486530888275L;

    private final FileContent file;
    private final UUID requestID;

    /**
     * Both fields are checked for null at construction, so acceptAPI passes them on without
     * further checks.
     */
    public SendResultFileCommand(FileContent file, UUID requestID) {
        this.file = Preconditions.checkNotNull(file);
        this.requestID = Preconditions.checkNotNull(requestID);
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        api.setResultFile(file, requestID);
    }

}
