package org.meldevio.verifiercloud.client.interactive;

import java.util.Deque;

/**
 * This class allows to change the current command environment, meaning to
 * register new commands and to remove commands.
 *
 */
public interface CommandEnvironmentKeeper {

	/**
	 * Sets the command environment used by this object.
	 *
	 * This method is not thread-safe!
	 *
	 * @see CommandEnvironment
	 *
	 * @param environment
	 */
	public void beginCommandEnvironment(final CommandEnvironment environment);

	/**
	 * Ends the current command environment and removes the newly created one
	 * from this object.
	 *
	 * This method is not thread-safe!
	 *
	 * @see CommandEnvironment
	 */
	public void endCommandEnvironment();

	/**
	 * Returns a deque of the currently set command environments (the last pushed
	 * element is the first item of the deque).
	 *
	 * This method is not thread-safe!
	 *
	 * @see CommandEnvironment
	 */
	public Deque<CommandEnvironment> getActiveCommandEnvironments();

}
