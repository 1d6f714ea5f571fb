package com.zalviria.synapse.email;

/*
 * Just holds the parameters used by individual EmailAttachment builders.
 */
public abstract class EmailAttachmentParam {
	
}
