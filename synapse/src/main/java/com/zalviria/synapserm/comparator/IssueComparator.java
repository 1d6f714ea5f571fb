package com.zalviria.synapserm.comparator;

/**
 * Orders issues by key, as the test side's IssueComparator does.
 */
public class IssueComparator extends com.zalviria.synapse.util.comparator.IssueComparator {

}
