/*
 * Base for attachment builders; buildAttachment simply delegates to the subclass's getAttachment.
 */
package com.zalviria.synapse.email;

public abstract class EmailAttachmentBuilder<T extends EmailAttachmentParam> {

	public Object buildAttachment(T obj) {
		return getAttachment(obj);
	}
	
	public abstract Object getAttachment(T obj);

}
