/*
 * Active Objects entity for a named subscription: an owner, a category, a filter id, a cron
 * expression, a recipients string of unlimited length, and an active flag.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface Subscription extends Entity {
    
    public String getName();
    public void setName(String name);
    
    /**
     * Owner held as a string; UpgradeTask912 parses it as a numeric user id to fill UserId.
     */
    @Deprecated
    public String getUser();
    @Deprecated
    public void setUser(String user);
    
    /**
     * Nullable; it stays empty on rows whose old owner string matched no user.
     */
    public Long getUserId();
    public void setUserId(Long userId);

    public String getCategory();
    public void setCategory(String category);

    public Integer getFilterId();
    public void setFilterId(Integer category);

    public String getCronExpression();
    public void setCronExpression(String crpExpression);

    @StringLength(StringLength.UNLIMITED)
    public String getRecipients();
    public void setRecipients(String recipients);
    
    public boolean isActive();
    public void setActive(boolean isActive);
    
    
}
