/*
 * Base for body builders: subclasses map a source object to parameters, then map those parameters
 * to body text through getBodyContent.
 */
package com.zalviria.synapse.email;

public abstract class EmailBodyBuilder {
	
	public abstract EmailBodyParam buildBodyParam(Object obj);

	public <T extends EmailBodyParam> String buildBodyContent(T obj) {
		return getBodyContent(obj);
	} 
	
	public abstract <T extends EmailBodyParam> String getBodyContent(T obj);

}
