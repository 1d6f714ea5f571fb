/*
 * Presents a Subscription entity for display. Most getters read straight through to the entity.
 * The recipients, stored as comma-separated user IDs, are resolved to user objects through a
 * shared UserManager and then joined into strings of user names or display names. The cron
 * expression is turned into a readable description, or null when it cannot be parsed, and a report
 * name is kept apart from the entity and set by the caller.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.zalviria.synapse.ao.Subscription;
import com.zalviria.synapse.util.cron.cronparser.CronExpressionDescriptor;
import com.zalviria.synapse.util.cron.cronparser.Options;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SubscriptionOutputBean {
	private static final Logger log = Logger.getLogger(SubscriptionOutputBean.class);
	/**
	 * Looked up once when the class is initialized and shared by every instance.
	 */
	private static UserManager userManager = ComponentAccessor.getUserManager();
	private Subscription subscription;
	private String reportName;

	public SubscriptionOutputBean(Subscription subscription) {
		this.subscription = subscription;
	}

	public Integer getID() {
		return subscription.getID();
	}

	public String getName() {
		return subscription.getName();
	}

	@Deprecated
	public String getUser() {
		return subscription.getUser();
	}

	public String getCategory() {
		return subscription.getCategory();
	}

	public Integer getFilterId() {
		return subscription.getFilterId();
	}

	public String getCronExpression() {
		return subscription.getCronExpression();
	}

	public String getRecipients() {
		return subscription.getRecipients();
	}

	public boolean isActive() {
		return subscription.isActive();
	}

	public List<ApplicationUser> getUsers() {
		List<ApplicationUser> users = new ArrayList<>();
		String userIds = getRecipients();
		// Null or blank recipients give an empty list.
		if (StringUtils.isNotBlank(userIds)) {
			String[] ids = userIds.split(",");
			if (ids != null && ids.length > 0) {
				for (String id : ids) {
					// Each trimmed piece must be numeric: "10, 12" resolves IDs 10 and 12, but an
					// empty piece, such as the middle one in "10,,12", makes Long.valueOf throw
					// NumberFormatException out of the method; IDs with no matching user are
					// skipped.
					Optional<ApplicationUser> appUser = userManager.getUserById(Long.valueOf(id.trim()));
					if (appUser != null && appUser.isPresent()) {
						users.add(appUser.get());
					}
				}
			}
		}
		return users;
	}

	/**
	 * The user names of getUsers, joined with ", ".
	 */
	public String getUserNames() {
		List<String> userNames = new ArrayList<>();
		for (ApplicationUser user : getUsers()) {
			userNames.add(user.getUsername());
		}
		// An empty user list joins to an empty string.
		return StringUtils.join(userNames, ", ");
	}

	/**
	 * The display names of getUsers, joined with ", ".
	 */
	public String getDisplayNames() {
		List<String> displayNames = new ArrayList<>();
		for (ApplicationUser user : getUsers()) {
			displayNames.add(user.getDisplayName());
		}
		return StringUtils.join(displayNames, ", ");
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

    public String getCronInLocalLangauge(){
        try {
            Options options = new Options();
            // Tells the descriptor that day-of-week numbers in the expression are not zero-based.
            options.setZeroBasedDayOfWeek(false);
            return CronExpressionDescriptor.getDescription(getCronExpression(), options);
        } catch (ParseException e) {
            // The full stack trace is logged at debug level and only the message at error level;
            // callers receive null and must handle it.
            log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            return null;
		}
    }
}
