package com.zalviria.synapse.email;

import com.atlassian.jira.mail.Email;

import java.util.ArrayList;
import java.util.List;

/**
 * Template for building emails: subclasses supply the recipients, subject, body and MIME type, and
 * buildEmails assembles one email per address.
 */
public abstract class SynapseEmailBuilder<Param extends EmailParam> {

    /**
     * A convenience method to build the email to be sent.
     * @return emails - list of emails to be sent
     */
    public List<Email> buildEmails(Param emailParam) {
        List<Email> emails = null;
        // A null or empty address list makes this return null, not an empty list.
        List<String> addresses = getEmailAddresses(emailParam);
        if (addresses != null && addresses.size() > 0) {
            emails = new ArrayList<>();
            for (String address : addresses) {
                Email email = new Email(address);
                // Subject, body and MIME type are fetched again for each address, so the report
                // body is generated once per recipient.
                email.setSubject(getSubject(emailParam));
                email.setBody(getBody(emailParam));
                email.setMimeType(getMimeType(emailParam));
                emails.add(email);
            }
        }
        return emails;
    }

    /**
     * Get the email addresses to which the email is to be sent.
     */
    public abstract List<String> getEmailAddresses(Param emailParam);

    /**
     * Get the subject of the email to be sent.
     */
    public abstract String getSubject(Param emailParam);

    /**
     * Get the body of the email to be sent.
     */
    public abstract String getBody(Param emailParam);

    /**
     * Get the mime type of the email to be sent.
     */
    public abstract String getMimeType(Param emailParam);
}
