/*
 * Supplies the parts that SynapseEmailBuilder.buildEmails assembles for a subscription mail. These
 * are one address per subscribed user, the subscription name as subject, and a report body from
 * the EmailBodyBuilder that the lookup factory picks for that subscription, sent as text/html.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.SubscriptionOutputBean;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;

import org.apache.log4j.Logger;

public class SubscriptionEmailBuilder extends SynapseEmailBuilder<SubscriptionEmailParam> {

    private static final Logger log = Logger.getLogger(SubscriptionEmailBuilder.class);

    private final EmailBodyBuilderLookupFactory emailBodyBuilderLookupFactory;

    public SubscriptionEmailBuilder(EmailBodyBuilderLookupFactory emailBodyBuilderLookupFactory) {
        this.emailBodyBuilderLookupFactory = emailBodyBuilderLookupFactory;
    }

    @Override
    public List<String> getEmailAddresses(SubscriptionEmailParam emailParam) {
        // Stays null when the param, its subscription or its user list is null, which makes
        // buildEmails return null and build no mail. Otherwise addresses keep the user list's
        // order, duplicates included.
        List<String> addresses = null;
        if (emailParam != null) {
            SubscriptionOutputBean subscription = emailParam.getSubscription();
            if (subscription != null) {
                log.info("Recipients are " + subscription.getUsers());
                List<ApplicationUser> users = subscription.getUsers();
                if (users != null) {
                    addresses = new ArrayList<>();
                    for (ApplicationUser user : users) {
                        addresses.add(user.getEmailAddress());
                    }
                }
            }
        }
        return addresses;
    }

    @Override
    public String getSubject(SubscriptionEmailParam emailParam) {
        SubscriptionOutputBean subscription = emailParam.getSubscription();
        if (subscription != null) {
            return subscription.getName();
        }
        // Without a subscription there is no subject.
        return null;
    }

    @Override
    public String getBody(SubscriptionEmailParam emailParam) {
        // Without a subscription the body stays an empty string and no report is built.
        String emailBodyContent = "";
        SubscriptionOutputBean subscription = emailParam.getSubscription();
        log.debug("subscription : " + subscription);
        if (subscription != null) {
            // The body builder is chosen per subscription, then asked for its param and its
            // content. buildEmails calls getBody once per recipient, so the report is rebuilt for
            // every address.
            EmailBodyBuilder reportEmailBodyBuilder = emailBodyBuilderLookupFactory.getEmailBodyBuilder(subscription);
            EmailBodyParam emailBodyParam = reportEmailBodyBuilder.buildBodyParam(subscription);
            log.debug("emailBodyParam" + emailBodyParam);
            emailBodyContent = reportEmailBodyBuilder.buildBodyContent(emailBodyParam);
            log.debug("emailBodyContent" + emailBodyContent);
            // A builder returns null when its report fails; no mail goes out without its report.
            if (emailBodyContent == null) {
                throw new IllegalStateException("Report unavailable for subscription " + subscription.getName());
            }
        }
        return emailBodyContent;
    }

    public Multipart getAttachment(SubscriptionEmailParam emailParam) {
        // Always null, so this builder supplies no attachment.
        return null;
    }

    @Override
    public String getMimeType(SubscriptionEmailParam emailParam) {
        return "text/html";
    }
}
