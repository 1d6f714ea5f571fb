/*
 * Builds the date section of a Jira issue view and a side-by-side date comparison of two issues.
 * For one issue, getDateBlockParameters gathers the due, created, updated and resolved dates, then
 * the non-empty custom date fields from the issue's view screen, into a "dates" list of
 * DateBlockField rows. For two issues, getComparedDateBlockParameters renders each date for both
 * sides, diffs the two HTML strings and renders that diff through a Velocity template into
 * DateBlockCompareField rows. All built-in dates go through the protected format helpers, which
 * HTML-escape their output, while custom date fields are rendered by processors chosen by the
 * field's type key.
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

public class SynapseDateBlockHelper {
	private PermissionManager permissionManager;
	private IssueManager issueManager;
	private FieldVisibilityManager fieldVisibilityManager;
	/**
	 * Template rendered by getDateBlockCompareField; it receives the diff list under the "diffs"
	 * key next to Jira's default Velocity parameters.
	 */
	public static String COMPARE_VIEW_HTML = "/templates/compare/fields/compare-view.vm";

	private static final Logger log = Logger.getLogger(SynapseDateBlockHelper.class);
	/**
	 * Formatter for the user who was logged in when this helper was built; the format helpers
	 * derive zone and style variants from it rather than keeping several formatters.
	 */
	private final DateTimeFormatter dateTimeFormater;

	private DateTimeFormatterFactory dateTimeFormatterFactory;

	private final DateFieldFormat dateFieldFormat;

	private I18nHelper i18n;

	public SynapseDateBlockHelper(PermissionManager permissionManager, IssueManager issueManager,
			FieldVisibilityManager fieldVisibilityManager, DateTimeFormatterFactory dateTimeFormatterFactory,
			DateFieldFormat dateFieldFormat, I18nHelper i18n) {
		this.permissionManager = permissionManager;
		this.issueManager = issueManager;
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.dateFieldFormat = dateFieldFormat;
		this.i18n = i18n;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		// Resolved once here, so all date-time output from this instance follows the user who was
		// current at construction, not at call time.
		dateTimeFormater = dateTimeFormatterFactory.formatter().forLoggedInUser();
	}

	/**
	 * Row order is due date, created, updated, resolved, then custom fields in screen order. Due
	 * date needs both a value and a visible "duedate" field; resolved only needs a value; created
	 * and updated are always added.
	 */
	public Map<String, Object> getDateBlockParameters(Issue issue) {
		Map<String, Object> dateBlockParameters = new HashMap<String, Object>();
		List<DateBlockField> dates = Lists.newArrayList();

		Timestamp dueDate = issue.getDueDate();
		if (dueDate != null && !fieldVisibilityManager.isFieldHidden("duedate", issue)) {
			dates.add(new DateField("due-date", "issue.field.due", dueDate));
		}
		dates.add(new DateTimeField("create-date", "issue.field.created", issue.getCreated()));
		dates.add(new DateTimeField("updated-date", "issue.field.updated", issue.getUpdated()));
		Timestamp resolutionDate = issue.getResolutionDate();
		if (resolutionDate != null) {
			dates.add(new DateTimeField("resolved-date", "issue.field.resolution.date", resolutionDate));
		}
		dates.addAll(getDateCustomFields(issue));

		dateBlockParameters.put("dates", dates);
		return dateBlockParameters;
	}

	/**
	 * Unlike the single-issue block, the four standard rows are always added even when both sides
	 * are empty, so the template always gets them before any custom rows. Row labels come from the
	 * injected i18n with synapserm keys; the labels built inside DateField and DateTimeField are
	 * discarded because only getDisplayHtml is used.
	 */
	public Map<String, Object> getComparedDateBlockParameters(Issue leftIssue, Issue rightIssue) {
		Map<String, Object> dateBlockParameters = new HashMap<String, Object>();
		List<DateBlockCompareField> dates = Lists.newArrayList();

		String fieldName = i18n.getText("synapserm.jira.field.label.duedate");
		Timestamp leftDueDate = leftIssue.getDueDate();
		Timestamp rightDueDate = rightIssue.getDueDate();
		// An empty string marks a missing or hidden value, so two empty sides compare equal and
		// the row is reported as unchanged.
		String leftFieldHtml = "";
		if (leftDueDate != null && !fieldVisibilityManager.isFieldHidden("duedate", leftIssue)) {
			leftFieldHtml = new DateField("due-date", "issue.field.due", leftDueDate).getDisplayHtml();
		}
		String rightFieldHtml = "";
		if (rightDueDate != null && !fieldVisibilityManager.isFieldHidden("duedate", rightIssue)) {
			rightFieldHtml = new DateField("due-date", "issue.field.due", rightDueDate).getDisplayHtml();
		}
		dates.add(getDateBlockCompareField(fieldName, leftFieldHtml, rightFieldHtml));

		fieldName = i18n.getText("synapserm.jira.field.label.resolved");
		Timestamp leftResolutionDate = leftIssue.getResolutionDate();
		Timestamp rightResolutionDate = rightIssue.getResolutionDate();
		leftFieldHtml = "";
		// Here the resolution date is also dropped when "resolutiondate" is hidden for that issue,
		// checked separately for each side.
		if (leftResolutionDate != null && !fieldVisibilityManager.isFieldHidden("resolutiondate", leftIssue)) {
			leftFieldHtml = new DateTimeField("resolved-date", "issue.field.resolution.date", leftResolutionDate)
					.getDisplayHtml();
		}
		rightFieldHtml = "";
		if (rightResolutionDate != null && !fieldVisibilityManager.isFieldHidden("resolutiondate", rightIssue)) {
			rightFieldHtml = new DateTimeField("resolved-date", "issue.field.resolution.date", rightResolutionDate)
					.getDisplayHtml();
		}
		dates.add(getDateBlockCompareField(fieldName, leftFieldHtml, rightFieldHtml));

		fieldName = i18n.getText("synapserm.jira.field.label.created");
		Timestamp leftCreatedDate = leftIssue.getCreated();
		Timestamp rightCreatedDate = rightIssue.getCreated();
		// Created and updated have no null or visibility check, so both sides are always rendered.
		leftFieldHtml = new DateTimeField("create-date", "issue.field.created", leftCreatedDate).getDisplayHtml();
		rightFieldHtml = new DateTimeField("create-date", "issue.field.created", rightCreatedDate).getDisplayHtml();
		dates.add(getDateBlockCompareField(fieldName, leftFieldHtml, rightFieldHtml));

		fieldName = i18n.getText("synapserm.jira.field.label.updated");
		Timestamp leftUpdatedDate = leftIssue.getUpdated();
		Timestamp rightUpdatedDate = rightIssue.getUpdated();
		leftFieldHtml = new DateTimeField("updated-date", "issue.field.updated", leftUpdatedDate).getDisplayHtml();
		rightFieldHtml = new DateTimeField("updated-date", "issue.field.updated", rightUpdatedDate).getDisplayHtml();
		dates.add(getDateBlockCompareField(fieldName, leftFieldHtml, rightFieldHtml));

		dates.addAll(getComparedDateCustomFields(leftIssue, rightIssue));

		dateBlockParameters.put("dates", dates);
		return dateBlockParameters;
	}

	/**
	 * Diffs the two rendered strings, lets diff_cleanupSemantic rewrite the diff list in place,
	 * and only then hands it to the template, so the template sees the cleaned list. The returned
	 * row keeps both raw HTML strings alongside the rendered diff.
	 */
	private DateBlockCompareField getDateBlockCompareField(String fieldName, String leftFieldHtml, String rightFieldHtml) {
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper
				.diff_main(leftFieldHtml, rightFieldHtml);
		differenceHelper.diff_cleanupSemantic(diffs);

		// The diff list is added to the default parameter map, so the template can use the
		// standard Jira context as well as "diffs".
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);
		// Change is judged by plain equality of the rendered HTML, not by the diff or the
		// timestamps. Two timestamps that format to the same text for this user count as
		// unchanged, while "" against any date counts as changed.
		boolean valueChanged = !leftFieldHtml.equals(rightFieldHtml);
		return new DateBlockCompareField(fieldName, leftFieldHtml, rightFieldHtml, html, valueChanged);
	}

	/**
	 * Walks every tab of the view-issue screen from the issue's screen scheme, in tab and item
	 * order, and keeps items whose field is a custom field passing isCustomDateField. Fields with
	 * a null value on the issue, or with no matching processor, are left out without notice.
	 */
	private List<DateBlockField> getDateCustomFields(Issue issue) {
		MapBuilder<String, Object> paramBuilder = MapBuilder.<String, Object> newBuilder();
		paramBuilder.add("view_issue", true);
		List<DateBlockField> customfields = new ArrayList<DateBlockField>();

		FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(
				issue);
		FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);
		List<FieldScreenTab> fieldScreenTabs = screen.getTabs();
		Predicate<Field> predicate = FieldPredicates.isCustomDateField();
		for (FieldScreenTab screenTab : fieldScreenTabs) {
			List<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();
			for (FieldScreenLayoutItem layoutItem : layoutItems) {
				log.debug("predicate success?? " + predicate.evaluate(layoutItem.getOrderableField()));
				// The instanceof check comes before the predicate and the casts below, so
				// non-custom screen items are never cast.
				if (layoutItem.getOrderableField() instanceof CustomField
						&& predicate.evaluate(layoutItem.getOrderableField())) {
					Object value = issue.getCustomFieldValue((CustomField) layoutItem.getOrderableField());
					if (value != null) {
						CustomField cusField = (CustomField) layoutItem.getOrderableField();
						// Both the descriptor key and the complete key are carried into the row as
						// its type information.
						String fieldType = cusField.getCustomFieldType().getDescriptor().getKey();
						String fieldTypeCompleteKey = cusField.getCustomFieldType().getDescriptor().getCompleteKey();
						String customFieldTypeKey = cusField.getCustomFieldType().getKey();
						// Keeps only the text after the last colon, so a key "p:x" gives
						// lastIndexOf 1, index 2 and "x"; a key with no colon is used whole. The
						// processor factory is looked up with this short form.
						if (cusField.getCustomFieldType().getKey().lastIndexOf(':') != -1) {
							int index = cusField.getCustomFieldType().getKey().lastIndexOf(':') + 1;
							customFieldTypeKey = customFieldTypeKey.substring(index);
						}

						// A new factory is built for each matching field, using the same formatter
						// factory and date format as this helper.
						CustomFieldValueProcessor customFieldValueProcessor = new CustomFieldValueProcessorFactory(
								dateTimeFormatterFactory, dateFieldFormat).getCustomFieldValueProcessor(customFieldTypeKey);
						if (customFieldValueProcessor != null) {
							String displayHtml = customFieldValueProcessor.getViewHtml(issue, cusField);
							// Row id is the custom field id plus "-val", the label is the field
							// name, and the HTML is whatever the processor renders for this issue.
							customfields.add(new DateBlockField(cusField.getId() + "-val", cusField.getName(), null,
									displayHtml, null, null, fieldType, fieldTypeCompleteKey));
						}
					}
				}
			}
		}
		return customfields;
	}

	/**
	 * The screen is taken from the left issue's scheme only, so the rows follow the left issue's
	 * view screen. Values are not null-checked here: each matching field goes to the processor
	 * whether or not either issue has a value.
	 */
	private List<DateBlockCompareField> getComparedDateCustomFields(Issue leftIssue, Issue rightIssue) {
		MapBuilder<String, Object> paramBuilder = MapBuilder.<String, Object> newBuilder();
		paramBuilder.add("view_issue", true);
		List<DateBlockCompareField> customfields = new ArrayList<DateBlockCompareField>();

		FieldScreenScheme fieldScreenScheme = ComponentAccessor.getIssueTypeScreenSchemeManager().getFieldScreenScheme(
				leftIssue);
		FieldScreen screen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);
		List<FieldScreenTab> fieldScreenTabs = screen.getTabs();
		Predicate<Field> predicate = FieldPredicates.isCustomDateField();
		for (FieldScreenTab screenTab : fieldScreenTabs) {
			List<FieldScreenLayoutItem> layoutItems = screenTab.getFieldScreenLayoutItems();
			for (FieldScreenLayoutItem layoutItem : layoutItems) {
				log.debug("predicate success?? " + predicate.evaluate(layoutItem.getOrderableField()));
				if (layoutItem.getOrderableField() instanceof CustomField
						&& predicate.evaluate(layoutItem.getOrderableField())) {
						CustomField cusField = (CustomField) layoutItem.getOrderableField();
						String fieldType = cusField.getCustomFieldType().getDescriptor().getKey();
						String fieldTypeCompleteKey = cusField.getCustomFieldType().getDescriptor().getCompleteKey();
						String customFieldTypeKey = cusField.getCustomFieldType().getKey();
						if (cusField.getCustomFieldType().getKey().lastIndexOf(':') != -1) {
							int index = cusField.getCustomFieldType().getKey().lastIndexOf(':') + 1;
							customFieldTypeKey = customFieldTypeKey.substring(index);
						}

						CustomFieldValueProcessor customFieldValueProcessor = new CustomFieldValueProcessorFactory(
								dateTimeFormatterFactory, dateFieldFormat).getCustomFieldValueProcessor(customFieldTypeKey);
						if (customFieldValueProcessor != null) {
							// The processor builds the whole comparison itself, including both
							// sides, the compared HTML and the changed flag; nothing is diffed in
							// this class for custom fields.
							CompareJiraFieldBean compareJiraFieldBean = customFieldValueProcessor.getComparedBean(leftIssue, rightIssue, cusField);
							customfields.add(new DateBlockCompareField(compareJiraFieldBean.getFieldName(), compareJiraFieldBean.getLeftViewHtml(), compareJiraFieldBean.getRightViewHtml(), compareJiraFieldBean.getComparedViewHtml(), compareJiraFieldBean.isValueChanged()));
						}
				}
			}
		}
		return customfields;
	}

	/**
	 * gets the text in the current users locale from a key
	 */
	protected String getI18nText(String key) {
		// Looks up the text with the current user's i18n helper from the authentication context,
		// not the injected i18n used for compare labels.
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
	}

	protected String formatDate(Date date) {
		// Date-only output in the configured date field format; no time zone variant is applied.
		return StringEscapeUtils.escapeHtml(dateFieldFormat.format(date));
	}

	protected String formatDateIso8601(Date date) {
		// ISO date style with the system zone forced, so a date-only value is not shifted by the
		// user's zone.
		return StringEscapeUtils.escapeHtml(dateTimeFormater.withSystemZone().withStyle(DateTimeStyle.ISO_8601_DATE)
				.format(date));
	}

	private String formatDateTime(Date dateTime) {
		// User-format date-time in the zone of the formatter captured at construction.
		return StringEscapeUtils.escapeHtml(dateTimeFormater.format(dateTime));
	}

	protected String formatDateTimeIso8601(Date dateTime) {
		// ISO date-time keeps the user's zone, unlike formatDateIso8601, which switches to the
		// system zone.
		return StringEscapeUtils.escapeHtml(dateTimeFormater.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(
				dateTime));
	}

	protected String formatDateTimeTitle(Date dateTime) {
		// Complete style gives the fullest date-time text, used for titles.
		return StringEscapeUtils.escapeHtml(dateTimeFormater.withStyle(DateTimeStyle.COMPLETE).format(dateTime));
	}

	/**
	 * Date-only row: passes the localized label, the user-format date in two positions, the ISO
	 * date and the type tag "datepicker", with no extra class.
	 */
	class DateField extends DateBlockField {
		DateField(String id, String key, Timestamp date) {
			super(id, getI18nText(key), null, formatDate(date), formatDateIso8601(date), formatDate(date), "datepicker", null);
		}
	}

	/**
	 * Date-time row: adds the "user-tz" marker and uses the user-format, ISO date-time and
	 * complete-style texts, with the type tag "datepicker" replaced by "datetime".
	 */
	class DateTimeField extends DateBlockField {
		public DateTimeField(String id, String key, Timestamp dateTime) {
			super(id, getI18nText(key), "user-tz", formatDateTime(dateTime), formatDateTimeIso8601(dateTime),
					formatDateTimeTitle(dateTime), "datetime", null);
		}
	}

	/**
	 * Provides common methods for the different custom field visitors.
	 */
	abstract class CustomFieldVisitor implements AbstractCustomFieldType.Visitor<String>,
			DateCFType.Visitor<String>, DateTimeCFType.Visitor<String> {
		private final CustomField field;
		private final Issue issue;

		CustomFieldVisitor(CustomField field, Issue issue) {
			this.field = field;
			this.issue = issue;
		}

		/**
		 * Any custom field type other than date or date-time yields null, so only those two types
		 * produce text.
		 */
		public String visit(AbstractCustomFieldType customFieldType) {
			return null;
		}

		/**
		 * Casts the type's value for this field and issue to Date; the cast holds for the date and
		 * date-time types this visitor handles.
		 */
		Date getDate(CustomFieldType dateTimeCFType) {
			return (Date) dateTimeCFType.getValueFromIssue(field, issue);
		}
	}

	/**
	 * visitor to retrieve the title text for this field
	 */
	class TitleVisitor extends CustomFieldVisitor {
		/**
		 * Produces title text: the plain date for date fields, the complete-style date-time for
		 * date-time fields.
		 */
		TitleVisitor(CustomField field, Issue issue) {
			super(field, issue);
		}

		/**
		 * method for getting the human readable version of a date
		 */
		public String visitDate(DateCFType dateCustomFieldType) {
			return formatDate(getDate(dateCustomFieldType));
		}

		public String visitDateTime(DateTimeCFType dateTimeCFType) {
			return formatDateTimeTitle(getDate(dateTimeCFType));
		}

	}

	class Iso8601Visitor extends CustomFieldVisitor {
		/**
		 * Produces machine-readable text: the ISO date in the system zone, or the ISO date-time in
		 * the user's zone.
		 */
		Iso8601Visitor(CustomField field, Issue issue) {
			super(field, issue);
		}

		public String visitDate(DateCFType dateCustomFieldType) {
			return formatDateIso8601(getDate(dateCustomFieldType));
		}

		public String visitDateTime(DateTimeCFType dateTimeCFType) {
			return formatDateTimeIso8601(getDate(dateTimeCFType));
		}
	}

	/**
	 * One comparison row for the compare template, holding the label, both sides' HTML, the
	 * rendered diff and whether the two sides differ. The fields are only set by the constructor
	 * and never changed after it.
	 */
	public class DateBlockCompareField {
	    private String leftFieldHtml;
	    private String rightFieldHtml;
	    private String comparedFieldHtml;
	    private boolean valueChanged = false;
	    private String fieldName;

	    public DateBlockCompareField(String fieldName, String leftFieldHtml, String rightFieldHtml, String comparedFieldHtml, boolean valueChanged) {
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
