/*
 * Lists test run statuses, each with a display label, a message key, AUI lozenge CSS classes and a
 * hex color. getStatusLozenge maps a label to its constant, and getAllStatuses returns a fixed
 * subset of the constants.
 */
package com.zalviria.synapse.bean;

import java.util.ArrayList;
import java.util.List;

public enum StatusLozenge
{
    RUN_STATUS_NOTTESTED("Not Tested","synapse.status.testrun.not.tested","aui-lozenge ","#747474"), 
    RUN_STATUS_PASSED("Passed","synapse.status.testrun.passed","aui-lozenge aui-lozenge-success","#00875a"), 
    RUN_STATUS_FAILED("Failed","synapse.status.testrun.failed","aui-lozenge aui-lozenge-error","#de350b"), 
    RUN_STATUS_BLOCKED("Blocked","synapse.status.testrun.blocked","aui-lozenge aui-lozenge-moved","#ffab00"), 
	RUN_STATUS_NA("NA", "synapse.status.testrun.na", "aui-lozenge aui-lozenge-subtle aui-lozenge-complete", "#8f2f8f"),
	RUN_STATUS_NO_RUN("No Run", "synapse.status.testrun.no.run", "aui-lozenge aui-lozenge-subtle aui-lozenge-complete", "#000000");
   
    
    private String status;
    
    private String lozenge;
    
    private String key;
    
    private String color;
    
    /**
     * Arguments come in the order label, key, CSS classes, color, which differs from the order the
     * fields are declared in.
     */
    private StatusLozenge(String status,String key, String loz,String color)
    {
        this.status = status;
        this.key = key;
        this.lozenge = loz;
        this.color =color;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public String getLozenge()
    {
        return lozenge;
    }
    
	public static StatusLozenge getStatusLozenge(String status)  
	{
		for (StatusLozenge sloz : StatusLozenge.values()) 
		{
			// Compares labels ignoring case, so "passed" and "PASSED" both give RUN_STATUS_PASSED;
			// equalsIgnoreCase returns false for a null status, so null matches nothing.
			if (sloz.getStatus().equalsIgnoreCase(status)) 
			{
				return sloz;
			}
		}
		
		// Any unmatched input, including null or "No Run " with a trailing space, falls back to
		// Not Tested instead of failing.
		return RUN_STATUS_NOTTESTED;
	}

	public static List<StatusLozenge> getAllStatuses()
    {
        // Builds a new mutable list on each call, in the order Blocked, Failed, Not Tested,
        // Passed, NA; RUN_STATUS_NO_RUN is left out.
        List<StatusLozenge> statuses = new ArrayList<StatusLozenge>();
        statuses.add(RUN_STATUS_BLOCKED);
        statuses.add(RUN_STATUS_FAILED);
        statuses.add(RUN_STATUS_NOTTESTED);
        statuses.add(RUN_STATUS_PASSED);
		statuses.add(RUN_STATUS_NA);
        return statuses;
    }

	
    public String getKey()
    {
        return key;
    }

	public String getColor() {
		return color;
	}
}
