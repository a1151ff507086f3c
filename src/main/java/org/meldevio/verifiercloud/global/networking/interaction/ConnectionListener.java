package org.meldevio.verifiercloud.global.networking.interaction;

/**
 * An instance of this class is notified when
 * something happens to a connection with a specific client/the master node.
 * These events only are applicable to a per-connection basis (this is not global).
 *
 * @see ConnectionHandler for the class that calls a listener.
 */
public interface ConnectionListener<C extends Command<?, ?>> {

	/**
	 * A new message was received.
	 *
	 * @param message the received command
	 */
	void messageReceived(C message);

	/**
	 * The connection was closed.
	 */
	void connectionClosed();
}
