/*
 * Only parsing and ordering; the ActiveObjects class also has zero(), isSame, isOlderThan and
 * isNewerThan.
 */
package com.atlassian.activeobjects.external;

/** Stand-in for the host's ActiveObjects model version (the issue-tracker host is served by no registry). */
public final class ModelVersion implements Comparable<ModelVersion> {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(version == null || version.isEmpty() ? 0 : Integer.parseInt(version));
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelVersion && ((ModelVersion) o).version == version;
    }

    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
