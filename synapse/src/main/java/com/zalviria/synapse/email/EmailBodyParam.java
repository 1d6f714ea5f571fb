/*
 * Empty marker base for parameters that body builders produce and consume.
 */
package com.zalviria.synapse.email;

public abstract class EmailBodyParam {

}
