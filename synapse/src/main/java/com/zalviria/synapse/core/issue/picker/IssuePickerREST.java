/*
 * Serves two picker endpoints under "issuePicker": an issue search and a check of typed issue
 * keys. The search builds JQL from an optional user filter and the issue-type list configured for
 * searchIssueType, then runs Jira's issue picker search service. It drops issues named by an
 * exclusion list from an IssuePickerService found through a plugin module, and drops history
 * entries whose type is not configured. Each result group becomes a section whose key and summary
 * have matched terms in bold. The validation endpoint checks that every posted key resolves to an
 * issue whose type is among the posted type names.
 */
package com.zalviria.synapse.core.issue.picker;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.search.IssuePickerResults;
import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.DelimeterInserter;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.util.PluginUtil;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unused")
@Path("issuePicker")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class IssuePickerREST {

	private final IssueManager issueManager;
	
	private final I18nHelper i18nHelper;
	
	private final SynapseConfig synapseConfig;

	private final IssuePickerSearchService issuePickerSearchService;
	
	private final JiraAuthenticationContext jiraAuthenticationContext;
	
	private final PluginAccessor pluginAccessor;
	
	private static final Logger log = Logger.getLogger(IssuePickerREST.class);
	
	public IssuePickerREST(final IssueManager issueManager, final I18nHelper i18nHelper
			,final IssuePickerSearchService issuePickerSearchService
			,final JiraAuthenticationContext jiraAuthenticationContext
			,final PluginAccessor pluginAccessor
			,final SynapseConfig synapseConfig) {
		this.issueManager = issueManager;
		this.i18nHelper = i18nHelper;
		this.synapseConfig = synapseConfig;
		this.issuePickerSearchService = issuePickerSearchService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.pluginAccessor = pluginAccessor;
	}
	/**
	 * Searches issues for the issue picker.
	 * @param searchIssueType - forms the jql query
	 * @param query - keyword input
	 * @param currentIssueKey - used to exclude from results
	 * @param serviceName - service name to look for in plugin descriptor
	 * @param jqlFilter - user input jql filter
	 * @param searchType - Issue, Run, Step or ReqSuite
	 * @param otherId - data id depend on searhType like stepId or runId
	 * @param disableHistory - enable or disable history section in results
	 */
	@GET
    @Path ("issues")
    public Response getAllIssues(
    			@QueryParam("searchIssueType") final String searchIssueType,
    			@QueryParam("query") final String query,
    			@QueryParam("currentIssueKey") final String currentIssueKey,
    			@QueryParam("serviceName") final String serviceName,
    			@QueryParam("jqlFilter") final String jqlFilter,
    			@QueryParam("searchType") final String searchType,
    			@QueryParam("otherId") final String otherId,
    			@QueryParam("disableHistory") final String disableHistory
    		    )
    {
		// The debug text is built only when debug logging is on, so normal requests skip the
		// string work for all eight parameters.
		if(log.isDebugEnabled()) {
			StringBuffer debugPrint = new StringBuffer();
			debugPrint.append("searchIssueType:").append(searchIssueType).append("\n")
			.append("query:").append(query).append("\n")
			.append("currentIssueKey:").append(currentIssueKey).append("\n")
			.append("serviceName:").append(serviceName).append("\n")
			.append("jqlFilter:").append(jqlFilter).append("\n")
			.append("searchType:").append(searchType).append("\n")
			.append("runRStepId:").append(otherId).append("\n")
			.append("disableHistory:").append(disableHistory);
			
			log.debug("Retrieving issues with arguments, \n"+debugPrint.toString());
		}
		
		try {
			StringBuffer jqlQueryBuff = new StringBuffer();
			
			// A user filter is prepended in parentheses and joined with " and ", e.g.
			// "(project = ABC) and issueType in (...) ORDER BY key DESC".
			if(StringUtils.isNotBlank(jqlFilter)) {
				jqlQueryBuff.append("(").append(jqlFilter).append(") and ");
			}
			// The configured value goes verbatim between the parentheses, so it must already be a
			// JQL list of type names, e.g. "Story, Epic" gives "issueType in (Story, Epic)".
			jqlQueryBuff.append("issueType in (").append(synapseConfig.getPropertyValue(searchIssueType)).append(")");
			
			// Newest keys come first, e.g. ABC-12 before ABC-9, because key order compares project
			// and then number.
			jqlQueryBuff.append(" ORDER BY key DESC");
			
			String jqlQuery = jqlQueryBuff.toString();
			log.debug("JQL Query : "+jqlQuery);
	        
	        String fetchType = searchType;
	        
	        // A missing or blank searchType becomes "Issue", so the switch in getIssues never
	        // receives null, which a String switch would reject with a NullPointerException.
	        if(StringUtils.isBlank(fetchType)) {
	        	fetchType = "Issue";
	        }
	        
	        boolean disableHistoryBoolean = false;
	        // Only a case-insensitive "true" hides history; "yes", "1" or an absent value keep the
	        // history section.
	        if(StringUtils.isNotBlank(disableHistory) && "true".equalsIgnoreCase(disableHistory)) {
	        	disableHistoryBoolean = true;
	        }
	        
			return Response.ok(getIssues(query,jqlQuery,currentIssueKey,searchIssueType,
					serviceName,otherId,fetchType,disableHistoryBoolean)).build();
		}
		catch (Exception e) {
			// Any failure here or in getIssues lands in this catch, including a non-numeric
			// otherId for Run, Step or ReqSuite. The stack trace is logged only at debug level,
			// while warn keeps just the message.
			log.debug(e.getMessage(),e);
			log.warn(e.getMessage());
			
			// The response body is the two localized texts joined with no separator, sent with
			// HTTP 500.
			return Response.serverError().entity(i18nHelper.getText("errormessage.unexpected.server.error")+i18nHelper.getText("servererror.rest.search.issues.failed")).build();
		}
	}
	
	/**
	 * Search against jql context, excluding the issues returned by the IssuePickerService
	 * found through the plugin module with key "serviceName"
	 */
	private IssuePickerResultsWrapper getIssues(String query, String currentJQL, String currentIssueKey,String searchIssueType,
			String serviceName, String otherId,String fetchType, boolean disableHistory) {
	
		log.debug("Searching using issuepickersearchservice, using params query:"+query+",currentJQL:"+currentJQL+",currentIssueKey:"+currentIssueKey);
        // A fresh context is built per call from the logged-in user, so each search runs with that
        // user's permissions.
        JiraServiceContext context = getContext();
        IssuePickerResultsWrapper results = new IssuePickerResultsWrapper();
        Issue currentIssue = null;
        int limit = getLimit();
        // With a blank key currentIssue stays null, and the "Issue" branch below then returns an
        // empty exclusion list.
        if (TextUtils.stringSet(currentIssueKey)) {
            currentIssue = issueManager.getIssueObject(currentIssueKey);
        }
        // The limit from getLimit is passed here, so each section holds at most that many issues
        // before exclusions are removed.
        IssuePickerSearchService.IssuePickerParameters pickerParameters = new IssuePickerSearchService.IssuePickerParameters(query, currentJQL, currentIssue, null, true, true, limit);
        Collection<IssuePickerResults> pickerResults = issuePickerSearchService.getResults(context, pickerParameters);
       
        List<Long> excludeIssueIds = Collections.emptyList();
        
        // Run, Step and ReqSuite read otherId as a Long; a missing or non-numeric otherId throws
        // NumberFormatException and the request fails with 500. Any unknown fetchType falls back
        // to the current-issue exclusion, the same as "Issue".
        switch (fetchType) {
		case "Issue":
			excludeIssueIds = getExclusionIssueIdList(currentIssue, serviceName);
			break;
		case "Run":
	 		excludeIssueIds = getExclusionIssueIdList(Long.valueOf(otherId), serviceName, "Run");
			break;
		case "Step":
			excludeIssueIds = getExclusionIssueIdList(Long.valueOf(otherId), serviceName, "Step");
			break;
		case "ReqSuite":
			excludeIssueIds = getExclusionIssueIdList(Long.valueOf(otherId), serviceName, "ReqSuite");
			break;
		default:
			excludeIssueIds = getExclusionIssueIdList(currentIssue, serviceName);
			break;
		}
        
        log.debug("Picker Results length :"+pickerResults.size());
        for (IssuePickerResults pickerResult : pickerResults) {
        	log.debug("PickerResult : "+pickerResult.getLabel());
        	// When history is disabled its section is left out entirely, not sent empty.
        	if("jira.ajax.autocomplete.history.search".equals(pickerResult.getLabel()) && disableHistory) {
        		log.debug("History results disabled for this request, skipping");
        		continue;
        	}
        	
            Collection<Issue> issues = pickerResult.getIssues();
            String labelKey = pickerResult.getLabel();
            String id = pickerResult.getId();
            String label = i18nHelper.getText(labelKey);
            // A group with no hits still yields a section, carrying the "no matching issues"
            // message instead of a count.
            if (!issues.isEmpty()) {
            	List<Issue> orderedIssues = new ArrayList<Issue>(issues);
            	List<IssuePickerIssue> resultantIssues = new ArrayList<IssuePickerIssue>();
            	int excludeCount = 0;
            	for(Issue issue: orderedIssues) {
            		
            		// The type check applies only to the history section: an entry is kept when
            		// its type name occurs within the type list configured for searchIssueType as a
            		// substring, and a null searchIssueType keeps all.
            		if("jira.ajax.autocomplete.history.search".equals(pickerResult.getLabel())) {
            			// For example, if the configured list prints as "[Story, Epic]", a Story
            			// stays and a Bug is dropped and counted.
            			if (searchIssueType != null && !synapseConfig.getPropertyValues(searchIssueType).toString().contains(issue.getIssueType().getName())) {
                 			excludeCount++;
                 			continue;
             			}
            		}
            		
            		// Exclusion runs after the history type check, so an issue dropped by either
            		// rule is counted once.
            		if (exclude(issue,excludeIssueIds)) {
                 		excludeCount++;
                 		continue;
                 	}
                    resultantIssues.add(getIssue(issue,pickerResult));
                }
                // The shown count is the number returned minus the number dropped, e.g. 10
                // returned with 3 excluded shows "7". A section is still added when all are
                // dropped, showing 0 with no issues.
                IssueSection section = new IssueSection(id, label, 
                		i18nHelper.getText("synapse.core.ajax.autocomplete.showing.x.of.all", Integer.toString(issues.size() - excludeCount)), 
                		null);
                results.addSection(section);
                for(IssuePickerIssue resultantIssue: resultantIssues) {
                	section.addIssue(resultantIssue);
                }
            } else {
                IssueSection section = new IssueSection(id, label, null, i18nHelper.getText("jira.ajax.autocomplete.no.matching.issues"));
                results.addSection(section);
            }
        }
        log.debug("Returning results from search : "+results);
        return results;
    }
	
	private IssuePickerService getIssuePickerService(String serviceName) {
		// serviceName is a module key inside this plugin's own descriptor, found through
		// PluginUtil.getPluginKey().
		ModuleDescriptor moduleDescriptor = pluginAccessor.getPlugin(PluginUtil.getPluginKey()).getModuleDescriptor(serviceName);
		if(moduleDescriptor != null) {
			@SuppressWarnings("rawtypes")
			Class[] implementingInterfaces = moduleDescriptor.getModuleClass().getInterfaces();
			if(implementingInterfaces != null && implementingInterfaces.length > 0) {
				@SuppressWarnings("rawtypes")
				Class implementingInterface = implementingInterfaces[0];
				log.debug("Found interface : "+implementingInterface.getName());
				Object serviceObject = ComponentAccessor.getOSGiComponentInstanceOfType(implementingInterface); 
				// A component that exists but does not implement IssuePickerService is treated the
				// same as no service, and null is returned.
				if(serviceObject instanceof IssuePickerService) {
					log.debug("Component object found for serviceName :"+serviceName);
					return (IssuePickerService) serviceObject;
				}
				log.debug("No required component object found for serviceName :"+serviceName);
			}
			else {
				log.debug("There is no implementing interface for the Service Class with key :"+serviceName);
			}
		}
		else {
			log.debug("Invalid servicename received to fetch the ModuleDescriptor from Plugin : "+serviceName);
		}
		
		// Callers turn a null service into an empty exclusion list, so an unknown serviceName
		// removes nothing instead of failing the search.
		return null;
	}
	
	// Excludes by the current issue's own id with kind "Issue". Without a current issue or a
	// service, nothing is excluded, and a null list from the service also becomes empty.
	private List<Long> getExclusionIssueIdList(Issue currentIssue, String serviceName) {
		log.debug("Retrieving exclusion issue list for issue : "+currentIssue +" for service : "+serviceName);
		IssuePickerService issuePickerService = getIssuePickerService(serviceName);
		if(currentIssue == null || issuePickerService == null) {
			return Collections.emptyList();
		}
		
		List<Long> exclusionIssueIds = issuePickerService.getExclusionIssueList(currentIssue.getId(), "Issue");
		log.debug("Returning exclusion Issue Ids :"+exclusionIssueIds);
		if(exclusionIssueIds != null) {
			return exclusionIssueIds;
		}
		
		return Collections.emptyList();
	}
	
	// Same as the issue variant, but keyed by a run, step or requirement-suite id, with fetchType
	// passed through as the kind.
	private List<Long> getExclusionIssueIdList(Long id, String serviceName, String fetchType) {
		log.debug("Retreiving exclusion issue list with arguments Id:"+id+",serviceName:"+serviceName+",fetchType:"+fetchType);
		IssuePickerService issuePickerService = getIssuePickerService(serviceName);
		
		// A zero or negative id is treated as no context, so nothing is excluded for it.
		if(id == null || id <= 0 || issuePickerService == null) {
			return Collections.emptyList();
		}
		
		List<Long> exclusionIssueIds = issuePickerService.getExclusionIssueList(id, fetchType);
		log.debug("Returning exclusion Issue Ids :"+exclusionIssueIds);
		if(exclusionIssueIds != null) {
			return exclusionIssueIds;
		}
		
		return Collections.emptyList();
	}
	
	private boolean exclude(Issue issue,List<Long> excludeIssueIds) {
		log.debug("Checking if issue should be excluded : "+issue);
		// A null or empty list, or a null issue, means keep the issue. Otherwise membership is
		// tested with the boxed Long id through equals.
		if(excludeIssueIds == null || excludeIssueIds.isEmpty() || issue == null) {
			return false;
		}
		return excludeIssueIds.contains(issue.getId());
	}
	
	private JiraServiceContext getContext() {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        return new JiraServiceContextImpl(jiraAuthenticationContext.getLoggedInUser(), errorCollection);
    }
	
	private int getLimit() {
        // 20 is kept when the property is missing or not an integer, since both cases end in
        // NumberFormatException.
        int limit = 20;
        try {
            limit = Integer.valueOf(ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.ajax.autocomplete.limit"));
        } catch (NumberFormatException nfe) {
            log.error("jira.ajax.autocomplete.limit does not exist or is an invalid number in jira-application.properties.", nfe);
        }

        return limit;
    }
	
	private IssuePickerIssue getIssue(Issue issue, IssuePickerResults result) {
	        // Key and summary are HTML-encoded before the bold tags are added, so markup typed in
	        // a summary is shown as text while the added <b> tags still render.
	        DelimeterInserter delimeterInserter = new DelimeterInserter("<b>", "</b>");
	        delimeterInserter.setConsideredWhitespace("-_/\\,.+=&^%$#*@!~`'\":;<>");
	        String[] keysTerms = result.getKeyTerms().toArray(new String[result.getKeyTerms().size()]);
	        String[] summaryTerms = result.getSummaryTerms().toArray(new String[result.getSummaryTerms().size()]);
	        String issueKey = delimeterInserter.insert(TextUtils.htmlEncode(issue.getKey()), keysTerms);
	        String issueSummary = delimeterInserter.insert(TextUtils.htmlEncode(issue.getSummary()), summaryTerms);

	        // Both the highlighted and the raw key and summary are passed, so the client can show
	        // one and submit the other.
	        return new IssuePickerIssue(issue.getKey(), issueKey, getIconURI(issue.getIssueType()), issueSummary, issue.getSummary());
	    }
	 
	// An issue with no type yields an empty icon URL instead of a null.
	private String getIconURI(IssueConstant issueConstant) {
	        if (issueConstant == null) {
	            return "";
	        } else {
	            return issueConstant.getIconUrl();
	        }
	}
	
	
	/**
	 * Validate user entry of issuekeys against the allowed issue types
	 * @param data - JSON with "linkIssueKeys" array and comma separated "issueTypes"
	 */
	@POST
    @Path ("validateSelections")
    public Response validateSelections(final String data)
    {
		
		log.debug("Validating Issues for Issue picker:"+data);
		// The keys start as valid, and the first key that fails clears this and ends the loop.
		boolean validKeys = true;
			try {
				JSONObject jsonObject = new JSONObject(data);
				JSONArray linkIssueKeys = jsonObject.getJSONArray("linkIssueKeys");
				String issueTypes = jsonObject.getString("issueTypes");
				
				if(linkIssueKeys != null) {
					List<String> issueTypeNames = new ArrayList<String>();
					//Format it to issue types array
					String[] types = issueTypes.split(",");
					if(types != null && types.length > 0) {
						for(String type:types) {
							issueTypeNames.add(type.replaceAll("\'", ""));
						}
					}
					
					// An empty key array leaves validKeys true.
					for(int counter=0;counter<linkIssueKeys.length();counter++) {
						String issueKey = linkIssueKeys.getString(counter);
						
						// Keys are looked up ignoring case, so "abc-1" resolves the same as
						// "ABC-1".
						Issue issue = issueManager.getIssueByKeyIgnoreCase(issueKey);
						
						// A key that resolves to no issue makes the whole selection invalid.
						if(issue == null || issue.getId() < 0) {
							validKeys = false;
							break;
						}

						// Type names must match exactly, including case and surrounding spaces.
						if(!issueTypeNames.contains(issue.getIssueType().getName())) {
							validKeys = false;
							break;
						}
					}
				}
				else {
					validKeys = false;
				}
				
				// The outcome is returned with HTTP 200, wrapped in DataResponseWrapper, whether
				// the keys passed or not.
				return Response.ok(new DataResponseWrapper(validKeys)).build();
			}
			catch (Exception e) {
				log.debug(e.getMessage(),e);
				log.warn(e.getMessage());
				
				return Response.serverError().entity(i18nHelper.getText("errormessage.unexpected.server.error")+i18nHelper.getText("servererror.rest.search.issues.input.validation.failed")).build();
			}
	}
	
}
