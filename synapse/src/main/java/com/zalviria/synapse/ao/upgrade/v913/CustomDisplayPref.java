/*
 * One required field name attached to a CustomDisplay, ordered by the sequence columns inherited
 * from SequenceEntity.
 */
package com.zalviria.synapse.ao.upgrade.v913;

import net.java.ao.schema.NotNull;

public interface CustomDisplayPref extends SequenceEntity {
   @NotNull
   public CustomDisplay getCustomDisplay();
   public void setCustomDisplay(CustomDisplay customDisplay);

   @NotNull
   public String getField();
   public void setField(String field);
}
