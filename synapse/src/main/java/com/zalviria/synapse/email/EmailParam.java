/*
 * Empty abstract base class with no members or behavior of its own.
 */
package com.zalviria.synapse.email;

public abstract class EmailParam {

}
