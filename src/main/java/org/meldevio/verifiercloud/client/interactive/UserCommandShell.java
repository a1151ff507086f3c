package org.meldevio.verifiercloud.client.interactive;

/**
 * This class represents a user command shell met the user can interact with
 * a backend web client. It provides additional commands to interact with a
 * master to obtain information about his session etc.
 * 
 */
public interface UserCommandShell {

	/**
	 * Establishes a connection to the master and calls the user shell to wait for
	 * inputs.
	 */
	public void openShell();
	
	/**
	 * Terminates the shell, that means it exits as soon as possible.
	 */
	public void terminateShell();

}
