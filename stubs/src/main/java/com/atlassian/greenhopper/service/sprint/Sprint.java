package com.atlassian.greenhopper.service.sprint;

/** Stand-in for the host's Sprint (the issue-tracker host is served by no registry): a sprint of the agile add-on. */
public interface Sprint {

	Long getId();

	String getName();
}
