/*
 * Sequenced Active Objects entity that names one field of a required CustomDisplay, with ordering
 * columns inherited from SequenceEntity.
 */
package com.zalviria.synapse.ao;

import net.java.ao.schema.NotNull;

public interface CustomDisplayPref extends SequenceEntity {
        
    @NotNull CustomDisplay getCustomDisplay();
    void setCustomDisplay(CustomDisplay display);

    @NotNull String getField();
    void setField(String e); 

}
