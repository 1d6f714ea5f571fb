// Stands in for the host's user directory: users and groups in memory, found by name, key, id or a search.
package standin.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

public class HostUsers implements UserManager, UserSearchService, GroupPickerSearchService {
    public static final String ADMINISTRATORS = "jira-administrators";
    public static final String USERS = "jira-users";

    private final AtomicLong ids = new AtomicLong(10000);
    /** By lower-case user name. */
    private final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Set<String>> groupMembers = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Adds a user (its key is the lower-case user name) to the groups, which are made when missing. */
    public synchronized ApplicationUser addUser(String name, String displayName, String email, String... groups) {
        User user = new User(ids.getAndIncrement(), name, displayName, email);
        users.put(user.getKey(), user);
        for (String group : groups) {
            groupMembers.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(user.getKey());
        }
        return user;
    }

    public List<ApplicationUser> getUsers() {
        synchronized (users) {
            return new ArrayList<>(users.values());
        }
    }

    public boolean isUserInGroup(ApplicationUser user, String group) {
        if (user == null) {
            return false;
        }
        synchronized (groupMembers) {
            // Group names are matched exactly here, case included.
            Set<String> members = groupMembers.get(group);
            return members != null && members.contains(user.getKey());
        }
    }

    public List<ApplicationUser> getUsersInGroup(String group) {
        List<ApplicationUser> found = new ArrayList<>();
        for (ApplicationUser user : getUsers()) {
            if (isUserInGroup(user, group)) {
                found.add(user);
            }
        }
        return found;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : users.get(userName.toLowerCase(Locale.ROOT));
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : users.get(userKey);
    }

    @Override
    public Optional<ApplicationUser> getUserById(Long id) {
        return getUsers().stream().filter(u -> u.getId().equals(id)).findFirst();
    }

    @Override
    public List<ApplicationUser> findUsers(JiraServiceContext context, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ApplicationUser> found = new ArrayList<>();
        for (ApplicationUser user : getUsers()) {
            if (q.isEmpty() || startsWith(user.getUsername(), q) || startsWith(user.getEmailAddress(), q)
                    || startsWith(user.getDisplayName(), q)) {
                found.add(user);
            }
        }
        return found;
    }

    /** Whether the text, or one of its words, starts with the lower-case query. */
    private static boolean startsWith(String text, String q) {
        if (text == null) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith(q)) {
            return true;
        }
        for (String word : lower.split("\\s+")) {
            if (word.startsWith(q)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Group getGroupByName(String groupName) {
        // A name differing only in case finds no group here, whereas Jira's user directory
        // compares group names without regard to case.
        return groupMembers.containsKey(groupName) ? new NamedGroup(groupName) : null;
    }

    static final class User implements ApplicationUser {
        private final Long id;
        private final String name;
        private final String displayName;
        private final String email;

        User(Long id, String name, String displayName, String email) {
            this.id = id;
            this.name = name;
            this.displayName = displayName;
            this.email = email;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return name.toLowerCase(Locale.ROOT);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ApplicationUser && getKey().equals(((ApplicationUser) o).getKey());
        }

        @Override
        public int hashCode() {
            return getKey().hashCode();
        }

        @Override
        public String toString() {
            return name + "(" + getKey() + ")";
        }
    }

    static final class NamedGroup implements Group {
        private final String name;

        NamedGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Group && name.equals(((Group) o).getName());
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
