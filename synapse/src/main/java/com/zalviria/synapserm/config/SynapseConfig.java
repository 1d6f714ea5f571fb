/*
 * Plugin-level configuration type that takes every member from the core SynapseConfig and adds
 * none of its own.
 */
package com.zalviria.synapserm.config;

public interface SynapseConfig extends com.zalviria.synapse.core.config.SynapseConfig {

}
