/*
 * Declares no methods, so it serves only as a named type.
 */
package com.zalviria.synapserm.service;

public interface SuspectService {

}
