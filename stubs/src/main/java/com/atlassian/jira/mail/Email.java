package com.atlassian.jira.mail;

/** Stand-in for the host's Email (the issue-tracker host is served by no registry): one message to send. */
public class Email {

	private final String to;
	private String subject;
	private String body;
	private String mimeType = "text/plain";

	public Email(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public Email setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public String getBody() {
		return body;
	}

	public Email setBody(String body) {
		this.body = body;
		return this;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Email setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}
}
