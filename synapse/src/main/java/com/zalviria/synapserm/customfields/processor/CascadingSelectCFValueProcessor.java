/*
 * Restores and renders cascading select custom field values. setCustomFieldValue delegates to
 * setSelectListCascading, which pulls parent and child option ids out of a change-history
 * from-string. It finds the matching options in the field config for the issue's project and type,
 * and writes them to the issue as a map. getComparedBean renders both issues through getViewHtml
 * and flags a change when the html differs. It then renders a semantic diff of the two html
 * strings through the compare template. isFieldChanged returns false.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CascadingSelectCFValueProcessor implements CustomFieldValueProcessor {

    private static final Logger log = Logger.getLogger(CascadingSelectCFValueProcessor.class);

    /**
     * Expects the from-string to hold a colon, then text with the parent id in parentheses, then a
     * later colon before the child text with its id in parentheses. Without parentheses the id
     * extraction throws StringIndexOutOfBoundsException.
     */
    public MutableIssue setSelectListCascading(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
        String parentValue = null;
        String childValue = null;

        String fromString = itemBean.getFromString();
        log.debug("About to set the Select List Cascading Value in issue Object " + itemBean);
        // A null or blank from-string leaves the field's current value untouched rather than
        // clearing it.
        if (StringUtils.isNotBlank(fromString)) {
            // Trace for "A:x(10)B:y(11)": parentValue runs from after the first colon through the
            // first ')' giving "x(10)", childValue runs from after the last colon giving "y(11)",
            // and the ids become "10" and "11".
            parentValue = fromString.substring(fromString.indexOf(":") + 1, fromString.indexOf(")") + 1);
            log.debug("parentValue : " + parentValue.trim());
            childValue = fromString.substring(fromString.lastIndexOf(":") + 1);
            log.debug("childValue : " + childValue.trim());
            String parentValueId = parentValue.substring(parentValue.indexOf("(") + 1, parentValue.indexOf(")"));
            log.debug("parentValueId : " + parentValueId.trim());
            String childValueId = childValue.substring(childValue.indexOf("(") + 1, childValue.indexOf(")"));
            log.debug("childValueId : " + childValueId.trim());

            // Options come from the config that applies to this issue's project and issue type, so
            // the ids must belong to that context to be found.
            IssueContextImpl issueContext = new IssueContextImpl(issueObject.getProjectId(), issueObject.getIssueTypeId());
            FieldConfig fieldConfig = cusfield.getRelevantConfig(issueContext);
            Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
            log.debug("About to set the Select List Cascading Value in issue Object " + itemBean);
            // The null key holds the parent option and "1" holds the child; getViewHtml later
            // casts the stored value back to this Map<String, Option> shape.
            Map<String, Option> slcasValue = new HashMap<String, Option>();

            if (options != null && options.size() > 0) {
                for (Option pOption : options) {
                    // Ids are compared as strings. The child is searched only under the matching
                    // parent, so a child id under another parent is not picked up.
                    if (pOption.getOptionId().toString().equals(parentValueId)) {
                        slcasValue.put(null, pOption);
                        for (Option cOption : pOption.getChildOptions()) {
                            if (cOption.getOptionId().toString().equals(childValueId)) {
                                slcasValue.put("1", cOption);
                            }
                        }
                    }
                }
                // The map is written even when nothing matched, leaving an empty map on the issue.
                // When the option list is null or empty, nothing is written at all.
                issueObject.setCustomFieldValue(cusfield, slcasValue);
            }

        }
        log.debug("Have set the Select List Cascading Value in the issue object successfully!" + issueObject.getCustomFieldValue(cusfield));

        return issueObject;
    }

    @Override
    public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
        return setSelectListCascading(itemBean, cusfield, issueObject);
    }

    @Override
    public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
        return false;
    }

    @Override
    public CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue, CustomField cusfield) {
        CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
        compareJiraFieldBean.setFieldName(cusfield.getName());

        String leftValue = getViewHtml(leftIssue, cusfield);
        compareJiraFieldBean.setLeftViewHtml(leftValue);

        String rightValue = getViewHtml(rightIssue, cusfield);
        compareJiraFieldBean.setRightViewHtml(rightValue);

        log.debug("leftValue : " + leftValue);
        log.debug("rightValue : " + rightValue);

        // The change flag comes from comparing the rendered html, not the raw option values.
        if (!leftValue.equals(rightValue)) {
            compareJiraFieldBean.setValueChanged(true);
        }

        StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
        // diff_main computes the edits between the two html strings, and the list is passed to the
        // template after the diff_cleanupSemantic call.
        LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
        differenceHelper.diff_cleanupSemantic(diffs);

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("diffs", diffs);
        log.debug("VelocityParams :" + velocityParams);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        // Rendered with an empty base directory and a null base URL, using the default Velocity
        // parameters plus the diffs.
        String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);

        compareJiraFieldBean.setComparedViewHtml(html);
        log.debug("Returning html : " + html);
        return compareJiraFieldBean;
    }

    @Override
    public String getViewHtml(Issue issue, CustomField cusfield) {

        log.debug("About to build the view html from the custom field " + cusfield.getName());
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        Object value = issue.getCustomFieldValue(cusfield);
        log.debug("Value of the custom field " + cusfield.getName() + " for the value : " + value);

        // When the field is empty, no "value" entry is added and the template gets only the
        // default parameters.
        if (value != null) {
            // Unchecked cast that relies on the map shape written by setSelectListCascading; a
            // value that is not a Map throws ClassCastException.
            Map<String, Option> valueMap = (Map<String, Option>) value;

            // This loop only logs each key and option; it does not change what is rendered.
            for (String valueKey : valueMap.keySet()) {
                log.debug("valueKey : " + valueKey);
                log.debug("value from map : " + valueMap.get(valueKey));
            }

            velocityParams.put("value", valueMap);
        }

        log.debug("VelocityParams :" + velocityParams);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", COMPLEX_VIEW_HTML, null, velocityParams);

        log.debug("Returning html : " + html);
        return html;

    }
}
