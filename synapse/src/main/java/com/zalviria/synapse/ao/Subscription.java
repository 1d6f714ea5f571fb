/*
 * Active Objects entity for a named subscription owned by a user id, with a category, a filter id,
 * a cron expression, recipients and an active flag.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface Subscription extends Entity {

    public String getName();
    public void setName(String name);
    /**
     * Marked deprecated; getUserId holds a numeric user id next to this string.
     */
    @Deprecated
    public String getUser();
    @Deprecated
    public void setUser(String user);
    
    public Long getUserId();
    public void setUserId(Long userId);

    public String getCategory();
    public void setCategory(String category);

    public Integer getFilterId();
    public void setFilterId(Integer filterId);

    /**
     * Stored as plain text; nothing in this mapping checks that it parses as a cron expression.
     */
    public String getCronExpression();
    public void setCronExpression(String cronExpression);

    /**
     * Unbounded length, so a long recipients string fits in one column.
     */
    @StringLength(-1)
    public String getRecipients();
    public void setRecipients(String recipients);
    
    public boolean isActive();
    public void setActive(boolean b);
    
}
