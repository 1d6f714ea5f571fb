// Stands in for the host's authentication context: the user the current thread serves (null = anonymous).
package standin.services;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class HostAuthenticationContext implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();
    private final I18nHelper.BeanFactory i18nFactory;

    public HostAuthenticationContext(I18nHelper.BeanFactory i18nFactory) {
        this.i18nFactory = i18nFactory;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    @Override
    public ApplicationUser getUser() {
        return user.get();
    }

    /** Called by the host for each request (and around background work); null clears it. */
    @Override
    public void setLoggedInUser(ApplicationUser loggedIn) {
        if (loggedIn == null) {
            user.remove();
        } else {
            user.set(loggedIn);
        }
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18nFactory.getInstance(user.get());
    }
}
