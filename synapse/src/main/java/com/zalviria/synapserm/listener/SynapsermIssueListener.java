/*
 * Keeps the requirement hierarchy in step with Jira issue events for issues whose type id is among
 * the configured "Requirement" types. Creating or updating such an issue links it under the root
 * requirement when it has no recorded parent, or else refreshes its project. Deleting it detaches
 * it from its parent, and moving it re-homes it under the default parent of the issue's current
 * project. The listener registers with the event publisher once Spring has set its properties and
 * unregisters when the bean is destroyed. An InvalidDataException from the service is logged and
 * not rethrown.
 */
package com.zalviria.synapserm.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.constant.PluginConstant;
import com.zalviria.synapserm.service.RequirementService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class SynapsermIssueListener implements InitializingBean, DisposableBean {
	private static final Logger log = Logger.getLogger(SynapsermIssueListener.class);
	
    private final EventPublisher eventPublisher;
    private final RequirementService requirementService;
    private final SynapseConfig synapseConfig;
    
    /**
     * All three collaborators are injected; synapseConfig supplies the issue type ids that decide
     * which issues are treated as requirements.
     */
    public SynapsermIssueListener(EventPublisher eventPublisher, RequirementService requirementService, SynapseConfig synapseConfig) {
        this.eventPublisher = eventPublisher;
        this.requirementService = requirementService;
        this.synapseConfig = synapseConfig;
    }

    /**
     * Unregistering on destroy stops the publisher from calling a disposed listener.
     */
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    /**
     * Registering here rather than in the constructor means events reach the listener only after
     * Spring has finished setting it up.
     */
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
    
    @EventListener
    public void handleIssueEvent(IssueEvent issueEvent){
    	Issue issue = issueEvent.getIssue();
    	IssueType issueType = issue.getIssueType();
        
    	// if requirement
        if(synapseConfig.getIssueTypeIds("Requirement").contains(issueType.getId())){
        	
        	// on requirement creation/updation
        	if(EventType.ISSUE_CREATED_ID.equals(issueEvent.getEventTypeId())
        			|| EventType.ISSUE_UPDATED_ID.equals(issueEvent.getEventTypeId())){
        		// Creation and update share one path, so an update to an already linked
        		// requirement only refreshes its project.
        		try{
        			handleRequirementCreation(issue);
        		} catch(InvalidDataException e) {
        			log.error(e.getMessage());
        			log.debug(e.getMessage(), e);
        		}
        	}
        	if(EventType.ISSUE_DELETED_ID.equals(issueEvent.getEventTypeId())){
        		try{
        			handleRequirementDeletion(issue);
        		} catch(InvalidDataException e) {
        			log.error(e.getMessage());
        			log.debug(e.getMessage(), e);
        		}
        	}
        	// The project read from the issue is used as the destination project for the default
        	// parent and the project change.
        	if(EventType.ISSUE_MOVED_ID.equals(issueEvent.getEventTypeId())){
        		Project movedProject = issueEvent.getIssue().getProjectObject();
        		Issue requirementIssue = issueEvent.getIssue();
        		
        		try {
        			// remove from old default parent
        			ReqRelationOutputBean parentRelation = requirementService.getParent(requirementIssue.getId());
        			// Only a default-parent link, with parent 0, is removed here;
        			// addToDefaultParent below runs whatever getParent returned, including null.
        			if(parentRelation != null && parentRelation.getParent() == 0) requirementService.removeDefaultParent(requirementIssue.getId());
        			// add to new default parent
					requirementService.addToDefaultParent(requirementIssue.getId(), movedProject.getId());
					// update project of the requirement
					requirementService.changeProject(requirementIssue.getId(), movedProject.getId());
				} catch (InvalidDataException e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
        	}
        }
    }
    
    private void handleRequirementCreation(Issue requirement) throws InvalidDataException{
    	log.debug("Created default parent to the requirement "+requirement.getKey());
    	// Add default relationship
		ReqRelationOutputBean parent = requirementService.getParent(requirement.getId());
    	// With no recorded relation, the requirement becomes a child of the root requirement, and
    	// both project arguments are the issue's own project.
    	if(parent == null) requirementService.addChild(PluginConstant.ROOT_REQUIREMENT_ID, requirement.getProjectId(), requirement.getId(), requirement.getProjectId());
    	else requirementService.changeProject(requirement.getId(), requirement.getProjectId());
    }
    
    /**
     * When getParent returns null, neither branch runs and nothing is removed.
     */
    private void handleRequirementDeletion(Issue requirement) throws InvalidDataException{
    	log.debug("Created default parent to the requirement "+requirement.getKey());
    	// Remove relationship with the parent
		ReqRelationOutputBean parent = requirementService.getParent(requirement.getId());
    	// Positive parent ids are detached as children; a default parent of 0 is removed as the default parent.
    	if(parent != null && parent.getParent() > 0) requirementService.removeChild(parent.getParent(), requirement.getId());
    	else if(parent != null && parent.getParent() == 0) requirementService.removeDefaultParent(requirement.getId());
    }
}
