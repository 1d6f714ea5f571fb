package com.zalviria.synapse.exception;

import com.zalviria.synapse.core.exception.SynapseException;

/**
 * An HTTP call answered with a status code other than the one expected.
 */
public class UnexpectedStatusCodeException extends SynapseException {
	private static final long serialVersionUID = -6402279361844165020L;

	/**
	 * The level defaults to ERROR.
	 */
	public UnexpectedStatusCodeException(int statusCode) {
		super("Unexpected status code received : " + statusCode);
		this.level = ExceptionLevel.ERROR;
	}
}
