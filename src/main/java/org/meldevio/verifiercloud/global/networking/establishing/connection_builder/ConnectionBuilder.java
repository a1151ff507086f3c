package org.meldevio.verifiercloud.global.networking.establishing.connection_builder;

/**
 * This is a builder for connections between nodes in a network.
 * It acts as client, trying to connect to a server until the connection is established.
 */
public interface ConnectionBuilder {

  /**
   * Build a (TCP-)connection to a specific host.
   * The connector MUST be notified in case of a failure.
   *
   * @param acceptor A listener to be notified when the connection was established
   */
	void connect(ConnectionBuilderListener acceptor);

  // todo close socket
	/**
	 * Request that the receiver thread (or any other thread started by another method)
	 * stops as soon as possible.
	 */
	void stop();

  /**
   * Get the address of the master this builder connects to.
   * @return the host name
   */
	String getMasterHostName();

  /**
   * Get the port this builder connects to.
   * @return a positive number
   */
	int getMasterPort();
}
