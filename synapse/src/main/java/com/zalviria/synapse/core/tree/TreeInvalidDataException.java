/*
 * Checked exception for tree callbacks. It carries a severity level and a list of extra messages
 * beside the usual exception message. toString joins only the added messages, one per line.
 */
package com.zalviria.synapse.core.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeInvalidDataException extends Exception {

	private static final long serialVersionUID = -999888777L;
	protected ExceptionLevel level;
	
	private List<String> messages = new ArrayList<String>();  
		
	/**
	 * The no-argument form leaves level null, while the message-only form defaults it to ERROR.
	 */
	public TreeInvalidDataException() {}

	public TreeInvalidDataException(String msg) {
		super(msg);
		level = ExceptionLevel.ERROR;
	}
	
	public TreeInvalidDataException(ExceptionLevel level, String msg) {
		super(msg);
		this.level = level;
	}
	
	public ExceptionLevel getLevel(){
		return level;
	}
	
	public enum ExceptionLevel{FATAL, ERROR, WARN};

	public List<String> getMessages() {
		return messages;
	}

	public void addMessage(String message) {
		messages.add(message);
	}
	
	/**
	 * Returns null when no messages were added, ignoring the exception's own message. For example,
	 * added messages a and b give "a\nb".
	 */
	public String toString(){
		String allMessages = null;
		for (String message : messages) {
			if (allMessages == null) {
				allMessages = message;
			} else {
				allMessages += "\n" +  message;
			}
		}
		return allMessages;
	}
}
