package com.zalviria.synapse.web.action;

/**
 * Used only as a logger category.
 */
public class TestSuiteAction {
}
