/*
 * Declares an empty class with no fields or methods.
 */
package com.zalviria.synapserm.ao.upgrade.v90;

public class UpgradeTask90 {}
