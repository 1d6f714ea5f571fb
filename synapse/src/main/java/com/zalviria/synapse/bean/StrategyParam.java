/*
 * Empty abstract base shared by parameter beans such as SpecificTestCycleStrategyParam; it
 * declares no members.
 */
package com.zalviria.synapse.bean;

public abstract class StrategyParam 
{
}
