package org.meldevio.verifiercloud.client.interactive;

/**
 * Thrown when a command could not be parsed correctly.
 *
 */
public class CommandParseException extends Exception {

	private static final long serialVersionUID = -1524007898742031842L;

	/**
	 * The message is shown to the user after "Wrong command usage: ".
	 */
	public CommandParseException(final String message) {
	    super(message);
    }

}
