/*
 * Builds a CompareVersionBean that sets two issue versions side by side for display.
 * getCompareVersion loads both issues, turns each side into a SynapseIssueWrapper through
 * IssueVersion.getVersion with a timestamp, and then fills the bean in order: the details, people
 * and date blocks from the two wrapped issues, three Synapse field diffs, and an attachment diff.
 * The field diffs and the attachment diff share one routine: each side's values are flattened into
 * a comma-joined string by getStringKeys, diffed with StringDifferenceHelper, and rendered through
 * a Velocity template. The instance holds only the collaborators given to the constructor, and
 * each call builds its own block helpers and difference helpers.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.CompareSynapseFieldBean;
import com.zalviria.synapserm.bean.CompareVersionBean;
import com.zalviria.synapserm.bean.VersionBean;
import com.zalviria.synapserm.service.VersionService;
import com.zalviria.synapserm.version.IssueVersion;
import com.zalviria.synapserm.version.SynapseFields;
import com.zalviria.synapserm.version.SynapseIssueWrapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CompareVersionHelper {
	/**
	 * getCompareHtml renders this template once per compared field, passing the cleaned diff list
	 * under the "diffs" key.
	 */
	public static String COMPARE_VIEW_HTML = "/templates/compare/fields/compare-view.vm";
	private static final Logger log = Logger.getLogger(CompareVersionHelper.class);
	private VersionService versionService;
	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private DateFieldFormat dateFieldFormat;
	private IssueManager issueManager;
	private FieldVisibilityManager fieldVisibility;
	private SearchLinkGenerator searchLinkGenerator;
	private LabelUtil labelUtil;
	private I18nHelper i18n;
	private PermissionManager permissionManager;


	/**
	 * The collaborators are stored without checks and handed on to the block helpers in
	 * setCompareParametersToRender. Note the order: dateFieldFormat comes before
	 * dateTimeFormatterFactory, and BaselineHelper passes them in that order.
	 */
	public CompareVersionHelper(VersionService versionService,DateFieldFormat dateFieldFormat,DateTimeFormatterFactory dateTimeFormatterFactory,FieldVisibilityManager fieldVisibilityManager,SearchLinkGenerator searchLinkGenerator,LabelUtil labelUtil, I18nHelper i18n, PermissionManager permissionManager){
		this.versionService = versionService;
		this.dateTimeFormatterFactory= dateTimeFormatterFactory;
		this.dateFieldFormat = dateFieldFormat;
		// The issue manager comes from ComponentAccessor rather than from a constructor argument.
		this.issueManager = ComponentAccessor.getIssueManager();
		this.searchLinkGenerator= searchLinkGenerator;
		this.labelUtil = labelUtil;
		this.i18n = i18n;
		this.permissionManager = permissionManager;
		fieldVisibility = fieldVisibilityManager;
	}

	/**
	 * Builds a side-by-side comparison of two saved issue versions. A rightVersion of -1 means the
	 * right side is the issue as it stands now.
	 */
	public CompareVersionBean getCompareVersion(Long left, Long right, Integer leftVersion, Integer rightVersion) {
		log.debug("Get compare version starts...");
		CompareVersionBean compareVersionBean = new CompareVersionBean();

		// Left and right can be the same issue id, which is the case when BaselineHelper pairs
		// matching requirements. Then only the version numbers tell the two sides apart.
		Issue leftIssueOrig = issueManager.getIssueObject(left);
		Issue rightIssueOrig = issueManager.getIssueObject(right);

        // Each side gets its own IssueVersion built from its live issue. Its getVersion is called
        // with a timestamp to get the wrapper that supplies the issue, Synapse fields and
        // attachments for that side.
        IssueVersion issueVersion = new IssueVersion(leftIssueOrig,dateTimeFormatterFactory ,dateFieldFormat);
        IssueVersion right_issue_version = new IssueVersion(rightIssueOrig,dateTimeFormatterFactory ,dateFieldFormat);
        try {
            // Only the first version bean returned is used. An empty list throws
            // IndexOutOfBoundsException, which the catch below does not handle.
            List<VersionBean> left_Version = versionService.getVersion(left, leftVersion);
            SynapseIssueWrapper synapseIssueLeft = issueVersion.getVersion(left_Version.get(0).getCreatedDate());
            Issue left_version_issue = synapseIssueLeft.getIssue();
            log.debug("left_version_issue version : " + left_version_issue);
            compareVersionBean.setLeftVersionIssue(left_version_issue);
			// Date.toLocaleString formats with the JVM default locale, not with the I18nHelper or
			// the date formatter factory held by this class.
			compareVersionBean.setLeftVersionDate(left_Version.get(0).getCreatedDate().toLocaleString());
			compareVersionBean.setLeftVersionNo(left_Version.get(0).getVersionNo());
            SynapseIssueWrapper synapseIssueRight = null;
            Issue right_version_issue = null;
            // Unboxes rightVersion, so a null value throws NullPointerException. For the current
            // version, the bean receives the live issue and its updated date, and no right version
            // number is set.
            if(rightVersion == -1) {
                // For the current version, the wrapper is still taken at the present time. Its
                // issue is used for the block comparison and its fields and attachments for the
                // diffs, while the bean itself receives rightIssueOrig.
                synapseIssueRight = right_issue_version.getVersion(new Timestamp(System.currentTimeMillis()));
                right_version_issue = synapseIssueRight.getIssue();
                log.debug("Current - right_version_issue version : " + right_version_issue);
                compareVersionBean.setRightVersionIssue(rightIssueOrig);
                compareVersionBean.setRightVersionDate(rightIssueOrig.getUpdated().toLocaleString());
            }
            else {
                // As on the left side, the version number is looked up for the right issue id, and
                // only the first returned bean supplies the timestamp, date string and version
                // number.
                List<VersionBean> right_Version = versionService.getVersion(right, rightVersion);
                synapseIssueRight = right_issue_version.getVersion(right_Version.get(0).getCreatedDate());
                right_version_issue = synapseIssueRight.getIssue();
                log.debug("right_version_issue version : " + right_version_issue);
                compareVersionBean.setRightVersionIssue(right_version_issue);
                compareVersionBean.setRightVersionDate(right_Version.get(0).getCreatedDate().toLocaleString());
				compareVersionBean.setRightVersionNo(right_Version.get(0).getVersionNo());
            }


            // The comparison runs only after both sides are resolved. On InvalidDataException, the
            // bean is returned with whatever fields were already set.
            setCompareParametersToRender(left_version_issue, right_version_issue, compareVersionBean);
            log.debug("compare jira fields done ...");
            // The returned map is keyed by translated field labels rather than by fixed keys.
            compareVersionBean.setSynapseFieldBeans(setCompareSynapseFields(synapseIssueLeft , synapseIssueRight));
           log.debug("compare synapse fields done ...");
            // The return value is ignored because the method stores the attachment bean on
            // compareVersionBean itself.
            setCompareAttachments(synapseIssueLeft, synapseIssueRight, compareVersionBean);
       log.debug("compare attachments done .. ");
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        }
        return compareVersionBean;
    }

    /**
     * Returns the same bean it was given, after setting a CompareSynapseFieldBean that holds both
     * attachment strings, their rendered diff and the changed flag.
     */
    private CompareVersionBean setCompareAttachments(SynapseIssueWrapper synapseIssueLeft, SynapseIssueWrapper synapseIssueRight, CompareVersionBean compareVersionBean) {
    	  StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
    	  CompareSynapseFieldBean attachments = new CompareSynapseFieldBean();
     	  String left_string = "";
     	  if(synapseIssueLeft.getAttachments() != null){
     		  List<String> leftAttachments = new ArrayList<String>();
     		  int i=0;
     		  for(String attach : synapseIssueLeft.getAttachments()){
     			  // Every entry but the first gets a "<br/>" prefix. After toString() and
     			  // getStringKeys, attachments [a.txt, b.png] become "a.txt,<br/>b.png". Spaces
     			  // inside file names are removed as well.
     			  leftAttachments.add(i>0?"<br/>" + attach:attach);
     			  i++;
     		  }
     		  left_string = getStringKeys(leftAttachments.toString());
     		  attachments.setLeftVersionHtml(left_string);
     	  }else {
			  // A side with null attachments is treated as the empty string in the diff.
			  attachments.setLeftVersionHtml("");
		  }
     	  String right_string = "";
     	  // The right side is formatted exactly like the left, so identical attachment lists
     	  // produce identical strings and valueChanged is false.
     	  if(synapseIssueRight.getAttachments() != null){
    		  List<String> rightAttachments = new ArrayList<String>();
    		  int i=0;
    		  for(String attach : synapseIssueRight.getAttachments()){
    			  rightAttachments.add(i>0?"<br/>" + attach:attach);
    			  i++;
    		  }
    		  right_string =  getStringKeys(rightAttachments.toString());
    		  attachments.setRightVersionHtml(right_string);
      	  }else {
			  attachments.setRightVersionHtml("");
		  }
		log.debug("Attachment from left_string : " + left_string);
		log.debug("Attachment from right_string : " + right_string);

    	  // The diff runs from left to right, so the template shows content present only on the
    	  // right as the added side.
    	  String html = getCompareHtml(left_string, right_string, differenceHelper);
    	  log.debug("Compare html : " + html);
    	  attachments.setComparedHtml(html);
		// The changed flag compares trimmed strings, so differences only in surrounding whitespace
		// count as unchanged.
		attachments.setValueChanged(!left_string.trim().equals(right_string.trim()));

    	  compareVersionBean.setAttachments(attachments);
    	  return compareVersionBean;
    }
    
    /**
     * Synapse specific fields
     */
    private Map<String, CompareSynapseFieldBean> setCompareSynapseFields(SynapseIssueWrapper synapseIssueLeft, SynapseIssueWrapper synapseIssueRight){
    	// Because this is a HashMap, iteration order is undefined. If two labels translate to the
    	// same text, the later put replaces the earlier entry.
    	Map<String, CompareSynapseFieldBean> compareSynapseFields = new HashMap<String, CompareSynapseFieldBean>();
    	SynapseFields leftSynapseFields = synapseIssueLeft.getSynapseFields();
    	SynapseFields rightSynapseFields = synapseIssueRight.getSynapseFields();
    	StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
    	
    	//test cases
    	CompareSynapseFieldBean testCases = new CompareSynapseFieldBean();
    	// Unlike the attachments, these collections are not null-checked: a null return makes
    	// toString() throw NullPointerException, which getCompareVersion does not catch. An empty
    	// collection gives "[]", which becomes "".
    	String left_string = getStringKeys(leftSynapseFields.getTestCases().toString());
    	String right_string = getStringKeys(rightSynapseFields.getTestCases().toString());
   	  testCases.setLeftVersionHtml(left_string);
   	  testCases.setRightVersionHtml(right_string);

		// All three fields share one StringDifferenceHelper instance, created above, with one
		// getCompareHtml call per field.
		String html = getCompareHtml(left_string, right_string, differenceHelper);
		testCases.setComparedHtml(html);
		// Trimmed comparison again, so a difference in surrounding whitespace alone does not mark
		// the field as changed.
		testCases.setValueChanged(!left_string.trim().equals(right_string.trim()));

		compareSynapseFields.put(i18n.getText("synapserm.synapse.field.label.testcases"), testCases);
   	  
   	  //child requirements
   	  CompareSynapseFieldBean child_reqs = new CompareSynapseFieldBean();
      // left_string and right_string are reused from the test-case block but reassigned before
      // use, so no test-case value carries over.
      left_string = getStringKeys(leftSynapseFields.getChildRequirements().toString());
      right_string = getStringKeys(rightSynapseFields.getChildRequirements().toString());
   	  child_reqs.setLeftVersionHtml(left_string);
   	  child_reqs.setRightVersionHtml(right_string);

   	  String child_req_html = getCompareHtml(left_string, right_string, differenceHelper);
   	  child_reqs.setComparedHtml(child_req_html);
	  child_reqs.setValueChanged(!left_string.trim().equals(right_string.trim()));

   	  compareSynapseFields.put(i18n.getText("synapserm.synapse.field.label.childrequirements"), child_reqs);
   	  
   	  //parent requirements
   	  CompareSynapseFieldBean parent_reqs = new CompareSynapseFieldBean();
      // Parent requirements follow the same flatten, diff and flag steps as the two fields above.
      left_string = getStringKeys(leftSynapseFields.getParentRequirements().toString());
      right_string = getStringKeys(rightSynapseFields.getParentRequirements().toString());
   	  parent_reqs.setLeftVersionHtml(left_string);
   	  parent_reqs.setRightVersionHtml(right_string);

   	  String parent_req_html = getCompareHtml(left_string, right_string, differenceHelper);
   	  parent_reqs.setComparedHtml(parent_req_html);
		parent_reqs.setValueChanged(!left_string.trim().equals(right_string.trim()));

   	  compareSynapseFields.put(i18n.getText("synapserm.synapse.field.label.parentrequirements"), parent_reqs);
    	return compareSynapseFields;
    }

	/**
	 * Each call fetches a fresh default Velocity parameter map, so one field's diffs never reach
	 * another field's render, unlike the shared map in BaselineHelper.
	 */
	private String getCompareHtml(String leftString, String rightString,
			StringDifferenceHelper differenceHelper) {
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftString, rightString);
		// The cleanup changes the diff list in place before it is handed to the template.
		differenceHelper.diff_cleanupSemantic(diffs);
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);

		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		return vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);
	}

    /**
     * Fills the details, people and date blocks, each built from the same pair of issues.
     */
    private void setCompareParametersToRender(Issue issue1,Issue issue2, CompareVersionBean compareVersionBean){
        // Each block helper is created fresh for every call. issue1 is always the left version and
        // issue2 the right, so swapping the arguments would swap the columns.
        SynapseDetailsBlockHelper detailsHelper = new SynapseDetailsBlockHelper(fieldVisibility ,searchLinkGenerator, labelUtil,dateTimeFormatterFactory,dateFieldFormat, i18n);
        Map<String, Object> detailsBlockParameters = detailsHelper.getComparedDetailsBlockParameters(issue1, issue2);
        compareVersionBean.setDetailsBlockParameters(detailsBlockParameters);

        // The people and date helpers receive the issueManager that the constructor took from
        // ComponentAccessor, not one passed in by the caller.
        SynapsePeopleBlockHelper peopleHelper = new SynapsePeopleBlockHelper(permissionManager, issueManager, fieldVisibility, i18n);
        Map<String, Object> peopleDetailsParameters = peopleHelper.getComparedPeopleBlockParameters(issue1, issue2);
        compareVersionBean.setPeopleBlockParameters(peopleDetailsParameters);

        // The date block uses the same DateTimeFormatterFactory and DateFieldFormat that the
        // IssueVersion objects were built with in getCompareVersion.
        SynapseDateBlockHelper dateHelper = new SynapseDateBlockHelper(permissionManager, issueManager, fieldVisibility, dateTimeFormatterFactory, dateFieldFormat, i18n);
        Map<String, Object> dateDetailsParameters = dateHelper.getComparedDateBlockParameters(issue1, issue2);
        compareVersionBean.setDateBlockParameters(dateDetailsParameters);
    }

    // strips the surrounding brackets of a list's toString() and removes spaces
    public String getStringKeys(String keys){
    	// Expects a bracketed list string such as "[A, B]", which becomes "A,B". A one-character
    	// non-blank input throws StringIndexOutOfBoundsException. Null or blank input yields "".
    	if(keys != null && keys.trim().length() > 0)
    		return keys.substring(1,keys.length()-1).replaceAll(" ", "");
    	else
    		return "";
    }

}
