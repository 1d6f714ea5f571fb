/*
 * Active Objects entity that records a display setup per user id and module; the chosen fields are
 * the CustomDisplayPref rows that point back at it.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

public interface CustomDisplay extends Entity {
    @Deprecated
    public String getUser();
    @Deprecated
    public void setUser(String user);
    
    public Long getUserId();
    public void setUserId(Long userId);

    public String getModule();
    public void setModule(String module);

    /**
     * Filled through CustomDisplayPref.getCustomDisplay; nothing for this array is stored on this
     * row.
     */
    @OneToMany(reverse = "getCustomDisplay")
    CustomDisplayPref[] getField();    
}
