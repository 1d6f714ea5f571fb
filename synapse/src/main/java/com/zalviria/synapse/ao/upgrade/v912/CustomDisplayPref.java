/*
 * One field name chosen for a CustomDisplay, ordered by the sequence columns it inherits.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.schema.NotNull;

public interface CustomDisplayPref extends SequenceEntity {
	
	@NotNull
	public CustomDisplay getCustomDisplay();
	public void setCustomDisplay(CustomDisplay customDisplay);
	
	@NotNull
	public String getField();
	public void setField(String field);
}
