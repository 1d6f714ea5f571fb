/*
 * Active Objects entity that logs one job run as a subscription id, an execution time and a
 * status, all NOT NULL.
 */
package com.zalviria.synapse.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface JobRunInfo extends Entity {

    /**
     * This is a plain Integer rather than an entity reference, so no foreign key ties it to a
     * Subscription row.
     */
    @NotNull public Integer getSubscriptionId();
    public void setSubscriptionId(Integer subscriptionId);
    
    @NotNull public Timestamp getExecutionTime();
    public void setExecutionTime(Timestamp executionTime);
    
    @NotNull public String getStatus();
    public void setStatus(String status);
}
