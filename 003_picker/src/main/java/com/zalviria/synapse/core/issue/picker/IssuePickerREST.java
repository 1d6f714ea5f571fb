/*
 * Serves an issue picker over REST, returning picker matches as labelled sections and checking
 * keys the user has already chosen. The GET endpoint builds JQL from an optional filter and a
 * configured issue type list, and runs Jira's issue picker search. It then removes issues listed
 * by an exclusion service, plus history hits whose type is not allowed, before wrapping each kept
 * issue with highlighted key and summary. The exclusion service is found from a module of this
 * plugin, named by serviceName, through the first interface of its class. The POST endpoint checks
 * that every posted key exists and has one of the posted issue type names.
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
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Only the POST endpoint reads a request body, so the JSON Consumes setting matters for
 * validateSelections alone.
 */
@Path("issuePicker")
@Consumes("application/json")
@Produces("application/json")
public class IssuePickerREST {
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final SynapseConfig synapseConfig;
    private final IssuePickerSearchService issuePickerSearchService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PluginAccessor pluginAccessor;
    private static final Logger log = Logger.getLogger(IssuePickerREST.class);

    /**
     * All collaborators come in through the constructor and are held in final fields, so the class
     * keeps no other state between requests.
     */
    public IssuePickerREST(final IssueManager issueManager, final I18nHelper i18nHelper, final IssuePickerSearchService issuePickerSearchService, final JiraAuthenticationContext jiraAuthenticationContext,final PluginAccessor pluginAccessor,final SynapseConfig synapseConfig) {
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.synapseConfig = synapseConfig;
        this.issuePickerSearchService = issuePickerSearchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Every query parameter is optional here, but several are required further down:
     * searchIssueType selects the configured type list, and otherId must be numeric for the Run,
     * Step and ReqSuite search types. Any exception is turned into a 500 whose body is two
     * localized messages joined together.
     */
    @GET
    @Path("issues")
    public Response getAllIssues(@QueryParam("searchIssueType") final String searchIssueType, @QueryParam("query") final String query,
            @QueryParam("currentIssueKey") final String currentIssueKey,
            @QueryParam("serviceName") final String serviceName,
            @QueryParam("jqlFilter") final String jqlFilter,
            @QueryParam("searchType") final String searchType,
            @QueryParam("otherId") final String otherId,
            @QueryParam("disableHistory") final String disableHistory) {

        // The argument dump is built only when debug logging is on, so normal requests do not pay
        // for it; otherId is printed under the label runRStepId.
        if(log.isDebugEnabled()){
            StringBuffer debugPrint = new StringBuffer();
            debugPrint.append("searchIssueType:")
                    .append(searchIssueType)
                    .append("\n")
                    .append("query:")
                    .append(query)
                    .append("\n")
                    .append("currentIssueKey:")
                    .append(currentIssueKey)
                    .append("\n")
                    .append("serviceName:")
                    .append(serviceName)
                    .append("\n")
                    .append("jqlFilter:")
                    .append(jqlFilter)
                    .append("\n")
                    .append("searchType:")
                    .append(searchType)
                    .append("\n")
                    .append("runRStepId:")
                    .append(otherId)
                    .append("\n").append("disableHistory:").append(disableHistory);
            log.debug("Retrieving issues with arguments, \n" + debugPrint.toString());
        }

        try {
            //The final JQL query, built from the optional filter and the issue type restriction.
            StringBuffer jqlQueryBuff = new StringBuffer();
            
            // The filter is wrapped in parentheses so an OR inside it cannot bind to the type
            // clause. For example, filter "project = ABC" with a configured value "'Test'" gives
            // "(project = ABC) and issueType in ('Test') ORDER BY key DESC".
            if(StringUtils.isNotBlank(jqlFilter)){
                jqlQueryBuff.append("(").append(jqlFilter).append(") and ");
            }
            
            //Issue type restriction taken from the configured property for the requested search issue type
            jqlQueryBuff.append("issueType in (").append(synapseConfig.getPropertyValue(searchIssueType)).append(")");
            
            //Key sort order descending. 
            jqlQueryBuff.append(" ORDER BY key DESC");
            
            String jqlQuery = jqlQueryBuff.toString();
            
            log.debug("JQL Query : " + jqlQuery);
            
            String fetchType = searchType;
            
            // A blank searchType falls back to the "Issue" path, which excludes issues based on
            // currentIssueKey rather than otherId.
            if (StringUtils.isBlank(fetchType)) {
                fetchType = "Issue";
            }
            
            boolean disableHistoryBoolean = false;

            // History is turned off only by the value "true" in any letter case; a missing value
            // or any other text leaves history results in.
            if(StringUtils.isNotBlank(disableHistory) && "true".equalsIgnoreCase(disableHistory)){
                disableHistoryBoolean = true;
            }
            
            return Response.ok(getIssues(query, jqlQuery, currentIssueKey, searchIssueType, serviceName, otherId, fetchType,disableHistoryBoolean)).build();

        } catch (Exception e) {
            // The stack trace is written only at debug level, and warn gets just the message.
            log.debug(e.getMessage(), e);
            log.warn(e.getMessage());
            return Response.serverError().entity(i18nHelper.getText("errormessage.unexpected.server.error") + i18nHelper.getText("servererror.rest.search.issues.failed")).build();
        }
    }
      
    /**
     * Runs one picker search and converts each result group into an IssueSection, in the order the
     * search service returns them. The exclusion list is fetched once, before the loop, and
     * applied to every group.
     */
    private IssuePickerResultsWrapper getIssues(String query, String currentJQL, String currentIssueKey, String searchIssueType, String serviceName, String otherId, String fetchType, boolean disableHistory) {
        log.debug("Searching using issuepickersearchservice, using params query:"+query+",currentJQL:"+currentJQL+",currentIssueKey:"+currentIssueKey);
        JiraServiceContext context = getContext();
        IssuePickerResultsWrapper results = new IssuePickerResultsWrapper();
        Issue currentIssue = null;
        int limit = getLimit();
        // When currentIssueKey is given, the resolved issue is handed to the search service and
        // used as the source for the "Issue" exclusion list.
        if (TextUtils.stringSet(currentIssueKey))
        {
            currentIssue = issueManager.getIssueObject(currentIssueKey);
        }
        
        // The limit from getLimit goes to the search service along with the user's query text and
        // the built JQL.
        IssuePickerSearchService.IssuePickerParameters pickerParameters = new IssuePickerSearchService.IssuePickerParameters(query, currentJQL, currentIssue, null, true, true, limit);

        Collection<IssuePickerResults> pickerResults = issuePickerSearchService.getResults(context, pickerParameters);
        
        // Get the exclusionIdList
        List<Long> excludeIssueIds = Collections.emptyList();
        // The Run, Step and ReqSuite cases parse otherId with Long.valueOf, which throws
        // NumberFormatException when otherId is missing or not numeric. That exception ends up in
        // the catch of getAllIssues and becomes a 500 response. Any unknown type behaves like
        // "Issue".
        switch(fetchType){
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
        }

        log.debug("Picker Results length :" + pickerResults.size());

        for (IssuePickerResults pickerResult : pickerResults) {

            log.debug("PickerResult : " + pickerResult.getLabel());

            // A disabled history group is dropped entirely, so no section, not even an empty one,
            // appears for it.
            if("jira.ajax.autocomplete.history.search".equals(pickerResult.getLabel()) && disableHistory){
                log.debug("History results disabled for this request, skipping");
                continue;
            }

            Collection<Issue> issues = pickerResult.getIssues();

            String labelKey = pickerResult.getLabel();

            // The deprecated result id is still used, because it becomes the section id the client
            // receives.
            @SuppressWarnings("deprecation")
			final String id = pickerResult.getId();
            final String label = i18nHelper.getText(labelKey);

            if (!issues.isEmpty())
            {
                List<Issue> orderedIssues = new ArrayList<Issue>(issues);

                List<IssuePickerIssue> resultantIssues = new ArrayList<IssuePickerIssue>();

                int excludeCount = 0;

                for(Issue issue : orderedIssues){

                    //History results are checked against the issue type names configured for the requested search issue type.
                    if("jira.ajax.autocomplete.history.search".equals(pickerResult.getLabel())
                            && searchIssueType != null && !StringUtils.contains(synapseConfig.getPropertyValue(searchIssueType), issue.getIssueType().getName())){
                        excludeCount++;
                        continue;
                    }

                    // Exclusion applies to every group, history included, and is matched by issue
                    // id.
                    if(exclude(issue, excludeIssueIds)){
                        excludeCount++;
                        continue;
                    }

                    resultantIssues.add(getIssue(issue, pickerResult));
                }

                //The section keeps the result set id and reports the count without the excluded issues.
                IssueSection section = new IssueSection(id, label, i18nHelper.getText("synapse.core.ajax.autocomplete.showing.x.of.all", Integer.toString(issues.size() - excludeCount)), null);

                results.addSection(section);

                for (IssuePickerIssue resultantIssue : resultantIssues)
                {
                    section.addIssue(resultantIssue);
                }
            }
            else
            {
                // Only a group that the search itself returned empty gets the no-matching-issues
                // message instead of a count.
                IssueSection section = new IssueSection(id, label, null, i18nHelper.getText("jira.ajax.autocomplete.no.matching.issues"));
                results.addSection(section);
            }
        }
        log.debug("Returning results from search : " + results);
        return results;
    }

    /**
     * Looks up the module by serviceName inside this plugin and uses only the first interface of
     * its module class to fetch an OSGi component. The method returns null when the module, the
     * interface or a matching IssuePickerService is missing, and callers then treat that as no
     * exclusions.
     */
    private IssuePickerService getIssuePickerService(String serviceName){

        //Using pluginUtil package getPluginKey instead of hardcoding the plugin key
        ModuleDescriptor moduleDescriptor = pluginAccessor.getPlugin(PluginUtil.getPluginKey()).getModuleDescriptor(serviceName);

        if(moduleDescriptor != null){

            @SuppressWarnings("rawtypes")
            Class[] implementingInterfaces = moduleDescriptor.getModuleClass().getInterfaces();

            if(implementingInterfaces != null && implementingInterfaces.length > 0){

                @SuppressWarnings("rawtypes")
                Class implementingInterface = implementingInterfaces[0];

                log.debug("Found interface : " + implementingInterface.getName());

                Object serviceObject = ComponentAccessor.getOSGiComponentInstanceOfType(implementingInterface);

                if(serviceObject instanceof IssuePickerService)
                {
                    log.debug("Component object found for serviceName :" + serviceName);
                    return (IssuePickerService) serviceObject;
                }
                else
                {
                    log.debug("No required component object found for serviceName :" + serviceName);
                }
            }
            else
            {
                log.debug("There is no implementing interface for the Service Class with key :" + serviceName);
            }
        }
        else
        {
            log.debug("Invalid servicename received to fetch the ModuleDescriptor from Plugin : " + serviceName);
        }
        return null;
    }

    /**
     * Used for the "Issue" path: it asks the service for exclusions of the current issue's id with
     * type "Issue". It returns an empty list when there is no current issue, no service, or the
     * service returns null.
     */
    private List<Long> getExclusionIssueIdList(Issue currentIssue, String serviceName){

        log.debug("Retrieving exclusion issue list for issue : " + currentIssue + " for service : " + serviceName);

        IssuePickerService issuePickerService = getIssuePickerService(serviceName);

        if(currentIssue != null && issuePickerService != null){

            List<Long> exclusionIssueIds = issuePickerService.getExclusionIssueList(currentIssue.getId(), "Issue");

            log.debug("Returning exclusion Issue Ids :" + exclusionIssueIds);

            if(exclusionIssueIds != null){
                return exclusionIssueIds;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Used for the Run, Step and ReqSuite paths: the id must be positive, and fetchType is passed
     * through so the service knows which kind of entity the id names. Any failed precondition or a
     * null answer gives an empty list.
     */
    private List<Long> getExclusionIssueIdList(Long id, String serviceName, String fetchType){

        log.debug("Retreiving exclusion issue list with arguments Id:" + id + ",serviceName:" + serviceName + ",fetchType:" + fetchType);

        IssuePickerService issuePickerService = getIssuePickerService(serviceName);

        if(id != null && id > 0 && issuePickerService != null){

            List<Long> exclusionIssueIds = issuePickerService.getExclusionIssueList(id, fetchType);

            log.debug("Returning exclusion Issue Ids :" + exclusionIssueIds);

            if(exclusionIssueIds != null){
                return exclusionIssueIds;
            }
        }
        return Collections.emptyList();
    }

    /**
     * A null or empty exclusion list keeps every issue.
     */
    private boolean exclude(Issue issue, List<Long> excludeIssueIds){

        log.debug("Checking if issue should be excluded : " + issue);

        if(excludeIssueIds != null && !excludeIssueIds.isEmpty() && issue != null){

            return excludeIssueIds.contains(issue.getId());
        }
        return false;
    }

    private JiraServiceContext getContext()
    {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        // Searches run as the logged-in user, each with a new error collection.
        return new JiraServiceContextImpl(jiraAuthenticationContext.getLoggedInUser(), errorCollection);
    }
    
    /**
     * Falls back to 20 when the property is not a number. Integer.valueOf also throws
     * NumberFormatException on null, so a missing property reaches the same fallback.
     */
    private int getLimit()
    {
        int limit = 20;
        try
        {
            limit = Integer.valueOf(ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.ajax.autocomplete.limit"));
        }
        catch (NumberFormatException nfe)
        {
            log.error("jira.ajax.autocomplete.limit does not exist or is an invalid number in jira-application.properties.", nfe);
        }
        return limit; 
        
    }
    

    /**
     * Key and summary are HTML-encoded before matched terms are wrapped in bold tags, so the
     * inserted tags are the only markup in the highlighted strings. The listed punctuation marks
     * count as word breaks when terms are matched. The plain key and summary are passed alongside
     * for use as values.
     */
    private IssuePickerIssue getIssue(Issue issue, IssuePickerResults result){

        DelimeterInserter delimeterInserter = new DelimeterInserter("<b>", "</b>");
        delimeterInserter.setConsideredWhitespace("-_/\\,.+=&^%$#*@!~`'\":;<>");
        String[] keysTerms = result.getKeyTerms().toArray( new String[result.getKeyTerms().size()]);
        String[] summaryTerms = result.getSummaryTerms().toArray( new String[result.getSummaryTerms().size()]);
        String issueKey = delimeterInserter.insert(TextUtils.htmlEncode(issue.getKey()), keysTerms);
        String issueSummary = delimeterInserter.insert(TextUtils.htmlEncode(issue.getSummary()), summaryTerms);
        return new IssuePickerIssue(issue.getKey(), issueKey, getIconURI(issue.getIssueType()), issueSummary, issue.getSummary());
    }

    private String getIconURI(IssueConstant issueConstant) {
        if (issueConstant == null) {
            return "";
        } else {
            // A missing issue type gives an empty icon URL rather than null.
            return issueConstant.getIconUrl();
        }
    }


    /* Pre-validates the issue keys sent in the input: each key must resolve to an existing issue
       whose issue type is one of the given issue types. */

    @POST
    @Path("validateSelections")
    public Response validateSelections (String data) {

        log.debug("Validating Issues for Issue picker:" + data);

        boolean validKeys = true;

        try {
            // The body is expected to look like
            // {"linkIssueKeys":["ABC-1"],"issueTypes":"'Test','Bug'"}. A missing field makes the
            // JSON getters throw, which produces the 500 response below.
            JSONObject jsonObject = new JSONObject(data);
            JSONArray linkIssueKeys = jsonObject.getJSONArray("linkIssueKeys");
            String issueTypes = jsonObject.getString("issueTypes");

            if(linkIssueKeys != null){

                List<String> issueTypeNames = new ArrayList<String>();
                // Single quotes are stripped but spaces are not trimmed, so "'Test','Bug'" gives
                // Test and Bug, while "'Test', 'Bug'" gives " Bug" with a leading space, which
                // then never matches a type name.
                String[] types = issueTypes.split(",");

                if(types !=null && types.length > 0){
                    for(String type : types){
                        issueTypeNames.add(type.replaceAll("'",""));
                    }
                }

                // Checking stops at the first failing key, and an empty key array leaves the
                // result true.
                for(int counter=0;counter< linkIssueKeys.length();counter++){
                    String issueKey = linkIssueKeys.getString(counter);
                    //This is a pre-validation on the issue picker input. This is only a partial validation.
                    final Issue issue = issueManager.getIssueByKeyIgnoreCase(issueKey);
                    if(issue == null || issue.getId() < 0){
                        validKeys=false;
                        break;
                    }
                    if(!issueTypeNames.contains(issue.getIssueType().getName())){
                        validKeys=false;
                        break;
                    }
                }

                return Response.ok(new DataResponseWrapper(validKeys)).build();
            }
            // Reached only when the key array is null, which counts as invalid.
            validKeys = false;
            return Response.ok(new DataResponseWrapper(validKeys)).build();

        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            // As in getAllIssues, the full stack trace goes only to the debug log.
            log.warn(e.getMessage());
            return Response.serverError().entity(i18nHelper.getText("errormessage.unexpected.server.error") + i18nHelper.getText("servererror.rest.search.issues.input.validation.failed")).build();
        }
    }
}
