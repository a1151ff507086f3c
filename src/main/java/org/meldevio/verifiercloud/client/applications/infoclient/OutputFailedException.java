package org.meldevio.verifiercloud.client.applications.infoclient;

/**
 * This exception is thrown if the output can't be written.
 */
class OutputFailedException extends Exception {

	private static final long serialVersionUID = -4131328146150054943L;

	/**
	 * Only the message is kept; InfoClient logs it and reports failure.
	 */
	public OutputFailedException(String message) {
		super(message);

	}

}
