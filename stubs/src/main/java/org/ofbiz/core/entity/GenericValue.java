package org.ofbiz.core.entity;

/** Stand-in for the host's GenericValue (the issue-tracker host is served by no registry). */
public interface GenericValue {
}
