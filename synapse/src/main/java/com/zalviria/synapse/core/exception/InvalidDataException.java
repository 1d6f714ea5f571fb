/*
 * Signals invalid data with a level: the message constructor sets ERROR, the two-argument one
 * takes the given level, and the no-argument one leaves it null.
 */
package com.zalviria.synapse.core.exception;

public class InvalidDataException extends SynapseException {
	private static final long serialVersionUID = -9122894120942779777L;

	public InvalidDataException() {
		super();
	}

	public InvalidDataException(String message) {
		super(message);
		this.level = ExceptionLevel.ERROR;
	}

	public InvalidDataException(ExceptionLevel level, String message) {
		super(message);
		this.level = level;
	}
}
