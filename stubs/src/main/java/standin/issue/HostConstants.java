// Stands in for the host's issue constants: issue types, statuses (with their categories), priorities, resolutions.
package standin.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

/**
 * Keeps each kind of constant in one list, in the order it was added. The nth constant added gets
 * id "n" and sequence n-1, so the third issue type gets id "3" and sequence 2. Lookups scan the
 * list, by trimmed id or by exact name, and every collection handed out is a copy.
 */
public class HostConstants implements ConstantsManager, IssueTypeManager {
    /** Status categories by their colour: new work, work in progress, finished work. */
    public static final String TO_DO = "blue-gray";
    public static final String IN_PROGRESS = "yellow";
    public static final String COMPLETE = "green";

    /** Constants by CONSTANT_TYPE type name, each list in sequence order. */
    private final Map<String, List<IssueConstant>> constants = new LinkedHashMap<>();

    public HostConstants() {
        for (CONSTANT_TYPE type : CONSTANT_TYPE.values()) {
            constants.put(type.getType(), new ArrayList<>());
        }
    }

    private synchronized <T extends IssueConstant> T add(CONSTANT_TYPE type, T constant) {
        constants.get(type.getType()).add(constant);
        return constant;
    }

    private synchronized String nextId(CONSTANT_TYPE type) {
        return String.valueOf(constants.get(type.getType()).size() + 1);
    }

    private synchronized long nextSequence(CONSTANT_TYPE type) {
        return constants.get(type.getType()).size();
    }

    public IssueType addIssueType(String name, String description) {
        if (getIssueConstantByName(CONSTANT_TYPE.ISSUE_TYPE.getType(), name) != null) {
            throw new IllegalArgumentException("An issue type with the name '" + name + "' exists already.");
        }
        return add(CONSTANT_TYPE.ISSUE_TYPE, new HostIssueType(nextId(CONSTANT_TYPE.ISSUE_TYPE), name, description,
                "/images/icons/issuetypes/" + name.toLowerCase().replaceAll("[^a-z0-9]", "") + ".png", nextSequence(CONSTANT_TYPE.ISSUE_TYPE)));
    }

    public Status addStatus(String name, String categoryColour) {
        return add(CONSTANT_TYPE.STATUS, new HostStatus(nextId(CONSTANT_TYPE.STATUS), name,
                "/images/icons/statuses/generic.png", nextSequence(CONSTANT_TYPE.STATUS), categoryColour));
    }

    public Priority addPriority(String name, String colour) {
        return add(CONSTANT_TYPE.PRIORITY, new HostPriority(nextId(CONSTANT_TYPE.PRIORITY), name,
                "/images/icons/priorities/" + name.toLowerCase() + ".svg", nextSequence(CONSTANT_TYPE.PRIORITY), colour));
    }

    public Resolution addResolution(String name) {
        return add(CONSTANT_TYPE.RESOLUTION, new HostResolution(nextId(CONSTANT_TYPE.RESOLUTION), name, nextSequence(CONSTANT_TYPE.RESOLUTION)));
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> all(CONSTANT_TYPE type) {
        return new ArrayList<>((List<T>) (List<?>) constants.get(type.getType()));
    }

    @Override
    public Collection<IssueType> getAllIssueTypeObjects() {
        return all(CONSTANT_TYPE.ISSUE_TYPE);
    }

    @Override
    public Collection<Priority> getPriorities() {
        return all(CONSTANT_TYPE.PRIORITY);
    }

    @Override
    public Collection<Resolution> getResolutions() {
        return all(CONSTANT_TYPE.RESOLUTION);
    }

    @Override
    public Collection<Status> getStatuses() {
        return all(CONSTANT_TYPE.STATUS);
    }

    @Override
    public synchronized IssueConstant getConstantObject(String constantType, String id) {
        List<IssueConstant> list = constants.get(constantType);
        if (list != null && id != null) {
            for (IssueConstant c : list) {
                if (c.getId().equals(id.trim())) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized IssueConstant getIssueConstantByName(String constantType, String name) {
        List<IssueConstant> list = constants.get(constantType);
        if (list != null && name != null) {
            for (IssueConstant c : list) {
                if (c.getName().equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public IssueType createIssueType(String name, String description, Long avatarId) {
        // The avatar id is ignored, so the new issue type gets the icon path built from its name,
        // where the host gives it that avatar.
        return addIssueType(name, description);
    }

    public static class Constant implements IssueConstant {
        private final String id;
        private final String name;
        private final String description;
        private final String iconUrl;
        private final Long sequence;

        Constant(String id, String name, String description, String iconUrl, long sequence) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.iconUrl = iconUrl;
            this.sequence = sequence;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public Long getSequence() {
            return sequence;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final class HostIssueType extends Constant implements IssueType {
        HostIssueType(String id, String name, String description, String iconUrl, long sequence) {
            super(id, name, description, iconUrl, sequence);
        }

        @Override
        public String getCompleteIconUrl() {
            // Answers the relative icon path as it is, whereas the host's complete URL has the
            // base URL in front.
            return getIconUrl();
        }
    }

    public static final class HostStatus extends Constant implements Status {
        private final StatusCategory category;

        HostStatus(String id, String name, String iconUrl, long sequence, String categoryColour) {
            // A status's description is its name here, as for priorities and resolutions; the host
            // keeps a description of its own.
            super(id, name, name, iconUrl, sequence);
            this.category = new Category(categoryColour);
        }

        @Override
        public StatusCategory getStatusCategory() {
            return category;
        }
    }

    public static final class Category implements StatusCategory {
        private final String colour;

        Category(String colour) {
            this.colour = colour;
        }

        @Override
        public String getColorName() {
            return colour;
        }

        @Override
        public String toString() {
            return colour;
        }
    }

    public static final class HostPriority extends Constant implements Priority {
        private final String colour;

        HostPriority(String id, String name, String iconUrl, long sequence, String colour) {
            super(id, name, name, iconUrl, sequence);
            this.colour = colour;
        }

        @Override
        public String getStatusColor() {
            return colour;
        }
    }

    public static final class HostResolution extends Constant implements Resolution {
        HostResolution(String id, String name, long sequence) {
            super(id, name, name, null, sequence);
        }
    }
}
