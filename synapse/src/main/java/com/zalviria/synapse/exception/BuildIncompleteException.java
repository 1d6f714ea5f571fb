package com.zalviria.synapse.exception;

import com.zalviria.synapse.core.exception.SynapseException;

/**
 * The build is still queued or running, so its result cannot be read yet.
 */
public class BuildIncompleteException extends SynapseException {
	private static final long serialVersionUID = -2471183598360281532L;

	/**
	 * The level is WARN: the callback is simply tried again later.
	 */
	public BuildIncompleteException() {
		super("Build is not complete yet");
		this.level = ExceptionLevel.WARN;
	}
}
