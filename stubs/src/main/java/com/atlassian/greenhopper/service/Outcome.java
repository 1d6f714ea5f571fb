// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.greenhopper.service;

/** Stand-in for the agile add-on's Outcome (served by no registry; this host has no agile add-on): the value a call gives. */
public interface Outcome<T> {

	T getValue();
}
