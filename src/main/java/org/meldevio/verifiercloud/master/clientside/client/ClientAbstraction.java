/*
 * Represents one connected client on the master side. It wraps the client's socket in the generic
 * network layer and hands every received command, tagged with this client, to the shared
 * incoming-command handler. When the connection closes it notifies the registered lost-connection
 * listeners. It also remembers which file hashes were already asked of the client, so a missing
 * file is requested only once while it stays unknown to storage. It holds the user set by
 * authentication, which starts as the unauthorized default.
 */
package org.meldevio.verifiercloud.master.clientside.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;

import java.lang.Thread.UncaughtExceptionHandler;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.interaction.ConnectionListener;
import org.meldevio.verifiercloud.global.networking.interaction.IncomingCommandHandler;
import org.meldevio.verifiercloud.global.networking.interaction.NetworkAbstraction;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.master.clientside.ClientToMasterAPI;
import org.meldevio.verifiercloud.master.clientside.user.AuthorizationService;
import org.meldevio.verifiercloud.master.clientside.user.AuthorizedUser;
import org.meldevio.verifiercloud.master.files.ConcurrentMasterFileStorage;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.ClientToMasterCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.MasterToClientCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.RequestAndDeclineFilesCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_client.UpdateClientAuthStateCommand;
import org.meldevio.verifiercloud.transportable.commands.master_to_worker.ShutdownInformationCommand;

public class ClientAbstraction extends NetworkAbstraction<ClientToMasterCommand, MasterToClientCommand, ClientToMasterAPI> {

	private final Logger logger;

	private final ConcurrentMasterFileStorage fileStorage;
	private final AuthorizationService authorizationModule;

	private final Collection<ConnectionLostListener> listeners;

	private final String hostAddress;
	private final int hostPort;

	private final String clientId;

	/**
	 * Hashes requested from this client that storage did not yet know; only read and changed
	 * inside requestFiles while the fileStorage lock is held, since the set itself is not
	 * thread-safe.
	 */
	private final Set<HashCode> requestedFiles = Sets.newHashSet();

	/**
	 * Volatile so that getAccessLevel, getAuthorizedUser and toString on other threads see the
	 * user most recently set by authenticate.
	 */
	private volatile AuthorizedUser authorizedUser = AuthorizationService.getUnauthorizedDefaultUser();

	public ClientAbstraction(Socket socket, IncomingCommandHandler<ClientToMasterAPI> incQueue, String clientId,
			AuthorizationService authorizationModule, ConcurrentMasterFileStorage fileStorage,
			UncaughtExceptionHandler uncaughtExceptionHandler, Logger logger) {
		super(socket, uncaughtExceptionHandler, logger, ClientToMasterCommand.class);
		// Captured once so that toString can format the client without consulting the socket
		// again.
		this.hostAddress = socket.getInetAddress().getHostAddress();
		this.hostPort = socket.getPort();

		this.clientId = clientId;

		this.authorizationModule = checkNotNull(authorizationModule);

		this.fileStorage = checkNotNull(fileStorage);

		this.logger = checkNotNull(logger);

		// From here on, each received message goes to incQueue and a closed connection triggers
		// the listeners collection.
		addConnectionListener(new ClientConnectionListener(incQueue));

		Collection<ConnectionLostListener> listeners = Lists.newArrayList();
		// The synchronized wrapper makes only single calls atomic, so the check-then-add in
		// registration and the iteration on close still lock the collection explicitly.
		this.listeners = Collections.synchronizedCollection(listeners);
	}

	public void registerConnectionLostListener(ConnectionLostListener listener) {
		synchronized (listeners) {
			// Check and add happen under one lock, so concurrent registrations of an equal
			// listener add it only once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void informAboutMasterShutdown() {
		sendCommand(new ShutdownInformationCommand());
	}

	/**
	 * Example: for hashes A, B and C, where storage knows A and B was requested earlier, A is
	 * declined and dropped from requestedFiles, C is requested and remembered, and B is left out.
	 * If every hash is already pending, both lists are empty and nothing is sent.
	 */
	public void requestFiles(Collection<HashCode> fileHashes) {

		final Collection<HashCode> filesAlreadyAvailable = Lists.newArrayList();
		final Collection<HashCode> filesStillRequired = Lists.newArrayList();

		// Locking the storage keeps its known-file state from changing mid-decision and serializes
		// all access to requestedFiles.
		synchronized (fileStorage) {
			for (HashCode fileHash : fileHashes) {
				if (fileStorage.isFileKnown(fileHash)) {
					filesAlreadyAvailable.add(fileHash);
					requestedFiles.remove(fileHash);
				} else {
					if (!requestedFiles.contains(fileHash)) {
						filesStillRequired.add(fileHash);
						requestedFiles.add(fileHash);
					}
				}
			}
		}

		if (filesAlreadyAvailable.size() + filesStillRequired.size() > 0) {
			MasterToClientCommand command = new RequestAndDeclineFilesCommand(filesStillRequired,
					filesAlreadyAvailable);
			sendCommand(command);
		}

	}

	public ClientAccessLevel getAccessLevel() {
		return authorizedUser.getLevel();
	}

	/**
	 * The level logged and sent back is the one on the user returned by the authorization service,
	 * not necessarily desiredLevel; requestId lets the client match the reply to its request.
	 */
	public void authenticate(ClientAccessLevel desiredLevel, String username, UUID requestId) {
		checkNotNull(username);
		checkNotNull(desiredLevel);
		authorizedUser = authorizationModule.authorizeUser(desiredLevel, username);
		ClientAccessLevel level = authorizedUser.getLevel();

		logger.logf(Level.INFO, "%s authenticated as %s to level %s.", this, username, level);

		sendCommand(new UpdateClientAuthStateCommand(level, requestId));
	}

	public AuthorizedUser getAuthorizedUser() {
		return authorizedUser;
	}

	private class ClientConnectionListener implements ConnectionListener<ClientToMasterCommand> {

		private final IncomingCommandHandler<ClientToMasterAPI> incomingCommandHandler;

		public ClientConnectionListener(IncomingCommandHandler<ClientToMasterAPI> incQueue) {
			this.incomingCommandHandler = checkNotNull(incQueue);
		}

		@Override
		public void connectionClosed() {

			// Holding the lock while notifying keeps registrations from modifying the collection
			// during iteration; listeners run on the thread that reports the closure.
			synchronized (listeners) {
				for (ConnectionLostListener listener : listeners) {
					listener.connectionLost(ClientAbstraction.this);
				}
			}

		}

		@Override
		public void messageReceived(ClientToMasterCommand message) {
			incomingCommandHandler.addCommand(ClientAbstraction.this, message);
		}

	}

	@Override
	public String toString() {
		return String.format("Client[%s,%s:%s,%s]", clientId, hostAddress, hostPort, authorizedUser);
	}

	/**
	 * Identity equality keeps each connection a distinct key, for example in the map of scheduled
	 * run collections, even if two clients share an id; equal hash codes for such clients are
	 * allowed.
	 */
	@Override
	public boolean equals(Object other) {
		return this == other;
	}

	@Override
	public int hashCode() {
		return clientId.hashCode();
	}
}
