/*
 * Gives this package a Span type with nothing added to the base.
 */
package com.zalviria.synapse.core.tree.bean;

public class Span extends com.zalviria.synapse.core.common.ui.Span {

}
