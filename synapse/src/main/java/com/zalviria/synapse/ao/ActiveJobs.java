/*
 * Active Objects entity stored in table activejobs, keeping a key, a value, a URL and a file path
 * as string columns next to the inherited integer ID.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("activejobs")
public interface ActiveJobs extends Entity {
    
    /**
     * Only the key is declared NOT NULL, so the value, URL and file path may each be null.
     */
    @NotNull
    public String getKey();
    public String getValue();
    public String getURL(); 
    public String getFilePath();
    public void setKey(String y);
    public void setValue(String y);
    public void setURL(String y);
    public void setFilePath(String y);
}
