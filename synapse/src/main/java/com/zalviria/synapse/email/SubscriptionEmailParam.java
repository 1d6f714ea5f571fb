/*
 * Carries the subscription whose users, name and filter drive one subscription email, read by
 * SubscriptionEmailBuilder.
 */
package com.zalviria.synapse.email;

import com.zalviria.synapse.bean.SubscriptionOutputBean;

public class SubscriptionEmailParam extends EmailParam{

    private SubscriptionOutputBean subscription;

    public SubscriptionOutputBean getSubscription() {
        return subscription;
    }

    public void setSubscription(SubscriptionOutputBean subscription) {
        this.subscription = subscription;
    }
}
