/*
 * Carries a severity level alongside the message; subclasses assign the protected level field,
 * which getLevel returns and which stays null until assigned.
 */
package com.zalviria.synapse.core.exception;

/**
 * 
 * Base class for the Synapse exceptions
 */
public abstract class SynapseException extends Exception {
  
	private static final long serialVersionUID = 4353154969162112845L;

    public enum ExceptionLevel { FATAL, ERROR, WARN }

      	
	protected ExceptionLevel level;
    

	public SynapseException() {
    	super();
    }
    
    public SynapseException(String message) {
    	super(message);
    }
    
    
    public ExceptionLevel getLevel() {
    	return this.level;
    }
}
