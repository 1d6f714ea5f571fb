/*
 * Empty abstract base type with no members, serving only as a common supertype.
 */
package com.zalviria.synapse.bean;

public abstract class StrategyResult {
}
