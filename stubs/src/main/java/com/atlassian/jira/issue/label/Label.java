package com.atlassian.jira.issue.label;

/** Stand-in for the host's Label (the issue-tracker host is served by no registry). */
public class Label {
    private final Long id;
    private final Long issueId;
    private final String label;

    public Label(Long id, Long issueId, String label) {
        this.id = id;
        this.issueId = issueId;
        this.label = label;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && label != null && label.equals(((Label) o).label);
    }

    @Override
    public int hashCode() {
        return label == null ? 0 : label.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
