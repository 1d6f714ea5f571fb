/*
 * Records which test run statuses, and whether comments, should be carried over when a cycle is
 * cloned. Each status method stores that status's name from TestRunStatusEnum, cloneAll sets all
 * five, and getCloneStates turns the non-null names into a list. The list is built once and
 * cached, so every selection call must come before the first getCloneStates call.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.enums.TestRunStatusEnum;

import java.util.ArrayList;
import java.util.List;

public class CycleCloneOptions {
    private boolean cloneComment = false;
    private String clonePassed;
    private String cloneFailed;
    private String cloneBlocked;
    private String cloneNA;
    private String cloneNotTested;
    /**
     * Lazily built cache; stays null until getCloneStates first runs.
     */
    private List<String> cloneStates;
    
    public boolean isCloneComment() {
        return cloneComment;
    }
    public void cloneComment() {
        this.cloneComment = true;
    }
    public void cloneBlocked() {
        cloneBlocked = TestRunStatusEnum.BLOCKED.getName();
    }
    public void cloneFailed() {
        cloneFailed = TestRunStatusEnum.FAILED.getName();
    }
    public void cloneNA() {
        cloneNA = TestRunStatusEnum.NOT_APPLICABLE.getName();
    }
    public void clonePassed() {
        clonePassed = TestRunStatusEnum.PASSED.getName();
    }
    public void cloneNotTested() {
        cloneNotTested = TestRunStatusEnum.NOT_TESTED.getName();
    }
    public void cloneAll() {
        cloneNotTested();
        clonePassed();
        cloneNA();
        cloneFailed();
        cloneBlocked();
    }
    
    
    public List<String> getCloneStates() {
        // Order is fixed as blocked, failed, NA, passed, not tested, whatever the call order. For
        // example, clonePassed then cloneFailed yields [failed name, passed name], and no
        // selection at all yields an empty list.
        if(cloneStates == null) {
            cloneStates = new ArrayList<String>();
            if(cloneBlocked != null) {
                cloneStates.add(cloneBlocked);
            }
            if(cloneFailed != null) {
                cloneStates.add(cloneFailed);
            }
            if(cloneNA != null) {
                cloneStates.add(cloneNA);
            }
            if(clonePassed != null) {
                cloneStates.add(clonePassed);
            }
            if(cloneNotTested != null) {
                cloneStates.add(cloneNotTested);
            }
        }
        return cloneStates;
    }
    
}
