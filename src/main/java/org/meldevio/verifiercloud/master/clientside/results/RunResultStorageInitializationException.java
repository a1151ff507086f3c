package org.meldevio.verifiercloud.master.clientside.results;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A RunResultStorageInitializationException is thrown if the {@link RunResultStorage} cannot be initialized.
 */
public class RunResultStorageInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This constructor should be used if {@link RunResultStorage#initialize()}
	 * fails where an exception within the implementation was thrown.
	 * 
	 * @param cause Exception that is causing the initialization error.
	 */
	public RunResultStorageInitializationException(final Exception cause) {
		super(checkNotNull(cause));
	}

	/**
	 * This constructor should be used if {@link RunResultStorage#initialize()}
	 * fails and the error is described by a message.
	 * 
	 * @param message Message that contains information about the error.
	 */
	public RunResultStorageInitializationException(final String message) {
		super(checkNotNull(message));
	}

}
