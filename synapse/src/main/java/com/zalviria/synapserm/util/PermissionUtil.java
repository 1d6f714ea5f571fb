/*
 * Gives the core permission contract this module's own type, adding no methods.
 */
package com.zalviria.synapserm.util;

public interface PermissionUtil extends com.zalviria.synapse.core.util.PermissionUtil {}
