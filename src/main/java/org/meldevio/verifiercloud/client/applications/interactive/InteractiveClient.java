package org.meldevio.verifiercloud.client.applications.interactive;

import com.google.inject.Inject;

import org.meldevio.verifiercloud.client.applications.Client;
import org.meldevio.verifiercloud.client.interactive.UserCommandShell;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.global.logging.Logger;

/**
 * Connects to the hostname specified in the user configuration and provides a user shell to interact
 * with the master.
 */
public class InteractiveClient extends Client {
    private final UserCommandShell shell;

    /**
     * The module binds this class as an eager singleton for both ApplicationService and
     * ConnectionEventHandler.
     */
    @Inject
    public InteractiveClient(UserCommandShell shell, MasterConnection masterConnection, Logger logger) {
        super(masterConnection, logger);
        this.shell = shell;
    }

    /**
     * Start and stop both run the base client first; the shell is opened or terminated only
     * afterwards.
     */
    @Override
    public void start() {
        super.start();
        shell.openShell();
    }

    @Override
    public void stop() {
        super.stop();
        shell.terminateShell();
    }

    @Override
    public void onConnectionLost() {
        //TODO implement
    }
}
