package com.zalviria.synapse.exception;

import com.zalviria.synapse.core.exception.SynapseException;

/**
 * An integrated application (CI server) could not be reached or answered something unusable.
 */
public class ApplicationAccessException extends SynapseException {
	private static final long serialVersionUID = 3790432915623811457L;

	public ApplicationAccessException() {
		super();
	}

	/**
	 * The level defaults to ERROR.
	 */
	public ApplicationAccessException(String message) {
		super(message);
		this.level = ExceptionLevel.ERROR;
	}
}
