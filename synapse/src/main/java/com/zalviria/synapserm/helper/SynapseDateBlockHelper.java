/*
 * Builds the Velocity parameters for an issue's date block, either for one issue or side by side
 * for two issues. For one issue it collects DateBlockField rows for the built-in dates and for the
 * custom date fields on the issue's view screen. For two issues each built-in date pair is
 * formatted to HTML, diffed and rendered through the compare template into a
 * DateBlockCompareField. Custom date fields in the compare view are delegated to a
 * CustomFieldValueProcessor. All formatting passes through the protected helpers, which escape
 * their output as HTML, and the inner field classes call these helpers on the enclosing instance.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.util.FieldPredicates;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.Predicate;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessor;
import com.zalviria.synapserm.customfields.processor.CustomFieldValueProcessorFactory;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class SynapseDateBlockHelper
{
    private PermissionManager permissionManager;
    private IssueManager issueManager;
    private FieldVisibilityManager fieldVisibilityManager;
    /**
     * Velocity template path that getDateBlockCompareField renders with the list of diffs.
     */
    public static String COMPARE_VIEW_HTML = "/templates/compare/fields/compare-view.vm";
    private static final Logger log = Logger.getLogger(SynapseDateBlockHelper.class);

    /**
     * Formatter derived once in the constructor from the factory, for the user logged in at that
     * moment, and reused by every date-time helper below.
     */
    private final DateTimeFormatter dateTimeFormater;
    private DateTimeFormatterFactory dateTimeFormatterFactory;
    /**
     * Formats plain dates, without time, for the due date and the date-only custom fields.
     */
    private final DateFieldFormat dateFieldFormat;

    /**
     * Supplies the row labels of the compare view; the single-issue view reads its labels through
     * getI18nText instead.
     */
    private I18nHelper i18n;

    public SynapseDateBlockHelper(PermissionManager permissionManager,
                            IssueManager issueManager,
                            FieldVisibilityManager fieldVisibilityManager,
                            DateTimeFormatterFactory dateTimeFormatterFactory,
                            DateFieldFormat dateFieldFormat,
                            I18nHelper i18n)
    {
        this.permissionManager = permissionManager;
        this.issueManager = issueManager;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.dateFieldFormat = dateFieldFormat;
        this.i18n = i18n;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        // forLoggedInUser() is called here once, so the zone and locale of this formatter stay
        // fixed for the life of this helper instance.
        this.dateTimeFormater = dateTimeFormatterFactory.formatter().forLoggedInUser();
    }

    /**
     * Returns a map with one key, "dates", holding rows in this order: due date, created, updated,
     * resolved, then the custom date fields in screen order.
     */
    public Map<String, Object> getDateBlockParameters(final Issue issue)
    {
        Map<String, Object> dateBlockParameters = new HashMap<String, Object>();

        List<DateBlockField> dates = Lists.newArrayList();

        final Timestamp dueDate = issue.getDueDate();
        // The due date is shown only when it is set and the duedate field is not hidden for this
        // issue; otherwise no row is added at all.
        if (dueDate != null && !fieldVisibilityManager.isFieldHidden("duedate", issue))
        {
            dates.add(new DateField("due-date", "issue.field.due", dueDate));
        }

        // Created and updated get a row on every call, with no null check on their values.
        dates.add(new DateTimeField("create-date", "issue.field.created", issue.getCreated()));
        dates.add(new DateTimeField("updated-date", "issue.field.updated", issue.getUpdated()));

        final Timestamp resolutionDate = issue.getResolutionDate();
        // An unresolved issue has no resolution date, so the row is left out rather than shown
        // empty.
        if (resolutionDate != null)
        {
            dates.add(new DateTimeField("resolved-date", "issue.field.resolution.date", resolutionDate));
        }

        dates.addAll(getDateCustomFields(issue));

        dateBlockParameters.put("dates", dates);

        return dateBlockParameters;
    }

    /**
     * Unlike the single-issue view, this always yields four built-in rows (due, resolved, created,
     * updated, in that order), even when both sides are empty, followed by the custom date rows
     * under the same "dates" key.
     */
    public Map<String, Object> getComparedDateBlockParameters(final Issue leftIssue, final Issue rightIssue)
    {
    	 Map<String, Object> dateBlockParameters = new HashMap<String, Object>();

         List<DateBlockCompareField> dates = Lists.newArrayList();

         String fieldName = i18n.getText("synapserm.jira.field.label.duedate");
         final Timestamp leftDueDate = leftIssue.getDueDate();
         final Timestamp rightDueDate = rightIssue.getDueDate();
         String leftFieldHtml = "";
         // A missing or hidden due date leaves the side as "", so the diff and the changed flag
         // treat it as an empty value. For example, a due date on the left only gives "" on the
         // right and valueChanged true.
         if (leftDueDate != null && !fieldVisibilityManager.isFieldHidden("duedate", leftIssue))
         {
        	 leftFieldHtml= new DateField("due-date", "issue.field.due", leftDueDate).getDisplayHtml();
         }
         String rightFieldHtml = "";
         if (rightDueDate != null && !fieldVisibilityManager.isFieldHidden("duedate", rightIssue))
         {
        	 rightFieldHtml= new DateField("due-date", "issue.field.due", rightDueDate).getDisplayHtml();
         }
         dates.add(getDateBlockCompareField(fieldName, leftFieldHtml, rightFieldHtml));
         
         // fieldName, leftFieldHtml and rightFieldHtml are reused for each row, so both HTML
         // strings are reset to "" before each visibility check.
         fieldName = i18n.getText("synapserm.jira.field.label.resolved");
         final Timestamp leftResolutionDate = leftIssue.getResolutionDate();
         final Timestamp rightResolutionDate = rightIssue.getResolutionDate();
         leftFieldHtml = "";
         // Here the resolution date is checked against field visibility and formatted through
         // DateTimeField, while getDateBlockParameters adds it through DateTimeField with no
         // visibility check.
         if (leftResolutionDate != null && !fieldVisibilityManager.isFieldHidden("resolutiondate", leftIssue))
         {
        	 leftFieldHtml= new DateTimeField("resolved-date", "issue.field.resolution.date", leftResolutionDate).getDisplayHtml();
         }
         rightFieldHtml = "";
         if (rightResolutionDate != null && !fieldVisibilityManager.isFieldHidden("resolutiondate", rightIssue))
         {
        	 rightFieldHtml= new DateTimeField("resolved-date", "issue.field.resolution.date", rightResolutionDate).getDisplayHtml();
         }
         dates.add(getDateBlockCompareField(fieldName,leftFieldHtml, rightFieldHtml));
         
         fieldName = i18n.getText("synapserm.jira.field.label.created");
         final Timestamp leftCreatedDate = leftIssue.getCreated();
         final Timestamp rightCreatedDate = rightIssue.getCreated();
         // Created and updated dates are formatted without null or visibility checks, so both
         // issues are expected to carry them.
         leftFieldHtml= new DateTimeField("create-date", "issue.field.created", leftCreatedDate).getDisplayHtml();
         rightFieldHtml= new DateTimeField("create-date", "issue.field.created", rightCreatedDate).getDisplayHtml();
         dates.add(getDateBlockCompareField(fieldName,leftFieldHtml, rightFieldHtml));
         
         fieldName = i18n.getText("synapserm.jira.field.label.updated");
         final Timestamp leftUpdatedDate = leftIssue.getUpdated();
         final Timestamp rightUpdatedDate = rightIssue.getUpdated();
         leftFieldHtml= new DateTimeField("updated-date", "issue.field.updated", leftUpdatedDate).getDisplayHtml();
         rightFieldHtml= new DateTimeField("updated-date", "issue.field.updated", rightUpdatedDate).getDisplayHtml();
         dates.add(getDateBlockCompareField(fieldName,leftFieldHtml, rightFieldHtml));
         
         dates.addAll(getComparedDateCustomFields(leftIssue,rightIssue));

         dateBlockParameters.put("dates", dates);

         return dateBlockParameters;
    }
    
    /**
     * Builds one compare row: diffs the two HTML strings, tidies the diffs with
     * diff_cleanupSemantic, and renders them with the default Velocity parameters plus "diffs"
     * through COMPARE_VIEW_HTML.
     */
    private DateBlockCompareField getDateBlockCompareField(String fieldName,String leftFieldHtml,String rightFieldHtml)
    {
    	StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
    	final LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftFieldHtml, rightFieldHtml);
        differenceHelper.diff_cleanupSemantic(diffs);
    	// A fresh default parameter map is taken for each row, so the "diffs" entry of one row
    	// never leaks into another.
    	Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
    	velocityParams.put("diffs", diffs);
    	 log.debug("VelocityParams :" + velocityParams);
    	VelocityManager vm = ComponentAccessor.getVelocityManager();
    	// The rendered body becomes comparedFieldHtml; the raw left and right strings are kept
    	// too, so the template output and the plain values are both available to callers.
    	String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);
    	
    	//Comparing left and right html values to check whether they are same or not.
    	boolean valueChanged = !leftFieldHtml.equals(rightFieldHtml);
    	
        return new DateBlockCompareField(fieldName, leftFieldHtml, rightFieldHtml, html, valueChanged);
    	
    }

    /**
     * Walks every tab and item of the screen that the issue's screen scheme uses for the view
     * operation. It keeps custom date fields that have a value and a processor for their type, and
     * returns their rows in tab and item order.
     */
    private List<DateBlockField> getDateCustomFields(Issue issue)
    {
        MapBuilder<String, Object> paramBuilder = MapBuilder.newBuilder();
        paramBuilder.add("view_issue", true);

        List<DateBlockField> customfields = new ArrayList<DateBlockField>();

        // The screen is chosen per issue through its issue type screen scheme, so a date field
        // that is absent from that view screen is never shown, even if the issue holds a value for
        // it.
        FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(issue);
        FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);

        List<FieldScreenTab> fieldScreenTabs = screen.getTabs();

        Predicate<Field> predicate = FieldPredicates.isCustomDateField();

        for (FieldScreenTab screenTab : fieldScreenTabs)
        {
            List<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();

            for (FieldScreenLayoutItem layoutItem : layoutItems)
            {
                log.debug("predicate success?? " + predicate.evaluate(layoutItem.getOrderableField()));

                // The instanceof test guards the cast below; the predicate alone would not make
                // getOrderableField a CustomField.
                if (layoutItem.getOrderableField() instanceof CustomField && predicate.evaluate(layoutItem.getOrderableField()))
                {

                    Object value = issue.getCustomFieldValue((CustomField) layoutItem.getOrderableField());
                    // Fields with no value on this issue are skipped, so no empty custom rows
                    // appear.
                    if (value != null)
                    {
                        CustomField cusField = (CustomField) layoutItem.getOrderableField();
                        String fieldType = cusField.getCustomFieldType().getDescriptor().getKey();
                        String fieldTypeCompleteKey = cusField.getCustomFieldType().getDescriptor().getCompleteKey();
                        String customFieldTypeKey = cusField.getCustomFieldType().getKey();
                        // Only the part after the last ':' picks the processor; for example
                        // "some.plugin:datepicker" becomes "datepicker". A key without ':' is used
                        // whole.
                        if (cusField.getCustomFieldType().getKey().lastIndexOf(':') != -1)
                        {
                            int index = cusField.getCustomFieldType().getKey().lastIndexOf(':') + 1;
                            customFieldTypeKey = customFieldTypeKey.substring(index);
                        }
                        CustomFieldValueProcessor customFieldValueProcessor = new CustomFieldValueProcessorFactory(dateTimeFormatterFactory, dateFieldFormat)
                                .getCustomFieldValueProcessor(customFieldTypeKey);

                        // Custom types that the factory has no processor for are left out
                        // silently.
                        if (customFieldValueProcessor != null)
                        {
                            String displayHtml = customFieldValueProcessor.getViewHtml(issue, cusField);
                            // The row id is the custom field id plus "-val"; the ISO and title
                            // slots are null here, and the processor supplies only the display
                            // HTML.
                            customfields.add(new DateBlockField(cusField.getId() + "-val", cusField.getName(), null, displayHtml, null, null, fieldType, fieldTypeCompleteKey));
                        }

                    }
                }
            }
        }
        return customfields;
    }
    
    /**
     * Same screen walk as getDateCustomFields, but each matching field becomes a compare row built
     * from the processor's CompareJiraFieldBean.
     */
    private List<DateBlockCompareField> getComparedDateCustomFields(Issue leftIssue,Issue rightIssue)
    {
        MapBuilder<String, Object> paramBuilder = MapBuilder.newBuilder();
        paramBuilder.add("view_issue", true);

        List<DateBlockCompareField> customfields = new ArrayList<DateBlockCompareField>();

        // Only the left issue's screen scheme decides which custom fields are compared, so a field
        // shown only on the right issue's view screen gets no row.
        FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(leftIssue);
        FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);

        List<FieldScreenTab> fieldScreenTabs = screen.getTabs();

        Predicate<Field> predicate = FieldPredicates.isCustomDateField();

        for (FieldScreenTab screenTab : fieldScreenTabs)
        {
            List<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();

            for (FieldScreenLayoutItem layoutItem : layoutItems)
            {
                log.debug("predicate success?? " + predicate.evaluate(layoutItem.getOrderableField()));

                if (layoutItem.getOrderableField() instanceof CustomField && predicate.evaluate(layoutItem.getOrderableField()))
                {

                        // There is no value check here, so every custom date field on the screen
                        // with a processor produces a row, even when both issues leave it empty;
                        // getComparedBean handles the empty sides.
                        CustomField cusField = (CustomField) layoutItem.getOrderableField();
                        String fieldType = cusField.getCustomFieldType().getDescriptor().getKey();
                        String fieldTypeCompleteKey = cusField.getCustomFieldType().getDescriptor().getCompleteKey();
                        String customFieldTypeKey = cusField.getCustomFieldType().getKey();
                        if (cusField.getCustomFieldType().getKey().lastIndexOf(':') != -1)
                        {
                            int index = cusField.getCustomFieldType().getKey().lastIndexOf(':') + 1;
                            customFieldTypeKey = customFieldTypeKey.substring(index);
                        }
                        CustomFieldValueProcessor customFieldValueProcessor = new CustomFieldValueProcessorFactory(dateTimeFormatterFactory, dateFieldFormat)
                                .getCustomFieldValueProcessor(customFieldTypeKey);

                        if (customFieldValueProcessor != null)
                        {
                        	CompareJiraFieldBean compareJiraFieldBean = customFieldValueProcessor.getComparedBean(leftIssue,rightIssue,cusField);
                        	// Every part of the row, including its label, comes from the bean
                        	// rather than from cusField.
                        	customfields.add(new DateBlockCompareField(compareJiraFieldBean.getFieldName(),compareJiraFieldBean.getLeftViewHtml(), compareJiraFieldBean.getRightViewHtml(),compareJiraFieldBean.getComparedViewHtml(),compareJiraFieldBean.isValueChanged()));
                        }

                    }
                }
            }
        return customfields;
    }

    /**
     * Resolves the label through the current authentication context's I18nHelper on each call, not
     * through the injected i18n field.
     */
    protected String getI18nText(String key)
    {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
    }

    /**
     * Formats a date-only value with dateFieldFormat and escapes it as HTML, since the result is
     * placed into markup.
     */
    protected String formatDate(Date date)
    {
        return StringEscapeUtils.escapeHtml(dateFieldFormat.format(date));
    }
    /**
     * The ISO date form uses the system zone, unlike the date-time forms below, which keep the
     * logged-in user's zone.
     */
    protected String formatDateIso8601(Date date)
    {
        return StringEscapeUtils.escapeHtml(dateTimeFormater.withSystemZone().withStyle(DateTimeStyle.ISO_8601_DATE).format(date));
    }
    private String formatDateTime(Date dateTime)
    {
        return StringEscapeUtils.escapeHtml(dateTimeFormater.format(dateTime));
    }
    /**
     * Machine-readable date-time in the user's zone; the TitleVisitor and DateTimeField use the
     * COMPLETE style instead.
     */
    protected String formatDateTimeIso8601(Date dateTime)
    {
        return StringEscapeUtils.escapeHtml(dateTimeFormater.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(dateTime));
    }
    protected String formatDateTimeTitle(Date dateTime)
    {
        return StringEscapeUtils.escapeHtml(dateTimeFormater.withStyle(DateTimeStyle.COMPLETE).format(dateTime));
    }

    /**
     * Inner (non-static) class so its constructor can call the enclosing helper's getI18nText and
     * format methods. It uses the plain date form for both the display and the title, and the type
     * "datepicker".
     */
    class DateField extends DateBlockField
    {
        DateField(String id, String key,Timestamp date)
        {
            super(
                    id,
                    getI18nText(key),
                    null,
                    formatDate(date),
                    formatDateIso8601(date),
                    formatDate(date),
                    "datepicker",null
            );
        }
    }

    /**
     * Date-time counterpart of DateField. It uses the user-zone formatter for the display, ISO and
     * COMPLETE title strings, with the marker "user-tz" and the type "datetime".
     */
    class DateTimeField extends DateBlockField
    {
        public DateTimeField(String id, String key, Timestamp dateTime)
        {
            super(
                    id,
                    getI18nText(key),
                    "user-tz",
                    formatDateTime(dateTime),
                    formatDateTimeIso8601(dateTime),
                    formatDateTimeTitle(dateTime),
                    "datetime",null

            );
        }
    }
    /**
     * Base for visitors that return a string per custom field type. Dispatch picks visitDate or
     * visitDateTime for the two date types, and any other type falls through to visit, which
     * yields null.
     */
    abstract class CustomFieldVisitor implements
            AbstractCustomFieldType.Visitor<String>,
            DateCFType.Visitor<String>,
            DateTimeCFType.Visitor<String>
    {
        private final CustomField field;
        private final Issue issue;
        CustomFieldVisitor(CustomField field, Issue issue)
        {
            this.field = field;
            this.issue = issue;
        }
        public String visit(AbstractCustomFieldType customFieldType)
        {
            return null;
        }
        /**
         * Casts the type's value for the stored field and issue to Date; it suits only types whose
         * value is a Date.
         */
        Date getDate(CustomFieldType dateTimeCFType)
        {
            return (Date) dateTimeCFType.getValueFromIssue(field, issue);
        }
    }

    /**
     * Produces title text: the plain date for date fields and the COMPLETE date-time style for
     * date-time fields.
     */
    class TitleVisitor extends CustomFieldVisitor
    {
        TitleVisitor(CustomField field, Issue issue)
        {
            super(field, issue);
        }
        public String visitDate(DateCFType dateCustomFieldType)
        {
            return  formatDate(getDate(dateCustomFieldType));
        }
        public String visitDateTime(DateTimeCFType dateTimeCFType)
        {
            return formatDateTimeTitle(getDate(dateTimeCFType));
        }
    }

    /**
     * Produces ISO 8601 text, date-only in the system zone for date fields and date-time in the
     * user's zone for date-time fields.
     */
    class Iso8601Visitor extends CustomFieldVisitor
    {
        Iso8601Visitor(CustomField field, Issue issue)
        {
            super(field, issue);
        }
        public String visitDate(DateCFType dateCustomFieldType)
        {
            return formatDateIso8601(getDate(dateCustomFieldType));
        }
        public String visitDateTime(DateTimeCFType dateTimeCFType)
        {
            return formatDateTimeIso8601(getDate(dateTimeCFType));
        }
    }
    
    /**
     * One row of the compare view: the label, each side's HTML, the rendered diff and whether the
     * two sides' HTML strings differ.
     */
    public class DateBlockCompareField {
    	
    	private String leftFieldHtml;
    	private String rightFieldHtml;
    	private String comparedFieldHtml;
    	/**
    	 * The false default is always replaced, because the only constructor assigns valueChanged.
    	 */
    	private boolean valueChanged = false;
    	private String fieldName;

        public DateBlockCompareField(final String fieldName,final String leftFieldHtml,final String rightFieldHtml,final String comparedFieldHtml,final boolean valueChanged)
        {
        	this.fieldName = fieldName; 
        	this.leftFieldHtml = leftFieldHtml;
        	this.rightFieldHtml = rightFieldHtml;
        	this.comparedFieldHtml = comparedFieldHtml;
        	this.valueChanged = valueChanged;
        }

		public String getLeftFieldHtml() {
			return leftFieldHtml;
		}

		public String getRightFieldHtml() {
			return rightFieldHtml;
		}

		public String getComparedFieldHtml() {
			return comparedFieldHtml;
		}

		public boolean isValueChanged() {
			return valueChanged;
		}

		public String getFieldName() {
			return fieldName;
		}
        
        
    }
}
