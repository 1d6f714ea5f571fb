/*
 * Holds one JUnit test that prints a message and compares Boolean.TRUE with itself, so it always
 * passes.
 */
package com.zalviria.synapse.core.sample;

import org.junit.Assert;
import org.junit.Test;

public class AutomationTestingTestCase {

	@Test
	public void test1() {
		System.out.println("Executing test1");
		Assert.assertEquals("Equal", Boolean.TRUE, Boolean.TRUE);
	}
}
