package com.zalviria.synapse.core.sample;

/**
 * Declares an empty class with no fields or methods.
 */
public class SampleTreeHelper {
}
