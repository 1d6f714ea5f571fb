/*
 * Gives an issue picker the ids of the requirements already attached to a test plan, read through
 * TestPlanService. If the service reports invalid data, the failure is logged and an empty list is
 * returned instead, so callers never see the exception.
 */
package com.zalviria.synapse.service.issuepicker;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestPlanService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class TestPlanMemberRequirementFilterServiceImpl implements TestPlanMemberRequirementFilterService{
    
    private final static Logger log = Logger.getLogger(TestPlanMemberRequirementFilterServiceImpl.class);
    
    private final TestPlanService testPlanService;
    
    public TestPlanMemberRequirementFilterServiceImpl(TestPlanService testPlanService) {
        this.testPlanService = testPlanService;
    }

    @Override
    public List<Long> getExclusionIssueList(Long id, String type) {
        log.debug("Finding exclusion list for testplan issue Id:"+id);
        try {
            List<Issue> requirements = this.testPlanService.getRequirements(id);
            List<Long> requirementIds = new ArrayList<>();
            for(Issue requirement: requirements) {
                requirementIds.add(requirement.getId());
            }
            log.debug("Returning requirement Ids:"+requirementIds);
            return requirementIds;
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(),e);
            // The full stack trace is logged at debug level and only the message at error level.
            log.error(e.getMessage());
        }
        
        // Reached only after an InvalidDataException. The returned list is immutable, so callers
        // must not add to it.
        return Collections.emptyList();
    }

}
