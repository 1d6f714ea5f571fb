// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.greenhopper.service.sprint;

import java.util.Collection;

import com.atlassian.greenhopper.service.Outcome;

/** Stand-in for the agile add-on's SprintManager (served by no registry; this host has no agile add-on): the sprints it knows. */
public interface SprintManager {

	Outcome<Collection<Sprint>> getAllSprints();
}
