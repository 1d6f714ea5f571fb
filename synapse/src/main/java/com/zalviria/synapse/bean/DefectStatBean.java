/*
 * Counts resolved and unresolved defects and derives a total, whole-number percentages and a
 * small, medium or large style class for each share. The percentage methods share one static
 * DecimalFormat and lock on it, because DecimalFormat is not thread-safe. The defect id lists are
 * stored alongside the counts and do not feed them.
 */
package com.zalviria.synapse.bean;

import java.text.DecimalFormat;
import java.util.List;

public class DefectStatBean {
    private Integer unResolved = 0;
    private Integer resolved = 0;
    private List<String> cycleDefects;
    private List<String> planDefects;
    /**
     * Pattern # prints no fraction digits and rounds half-even, so 12.5 becomes "12".
     */
    private static DecimalFormat df = new DecimalFormat("#");
	
	public Integer getUnResolved() {
		return unResolved;
	}
	public void setUnResolved(Integer unResolved) {
		this.unResolved = unResolved;
	}
	public Integer getResolved() {
		return resolved;
	}
	public void setResolved(Integer resolved) {
		this.resolved = resolved;
	}
	
	public void incrementResolved() {
		this.resolved++;
	}
	public void incrementUnResolved() {
		this.unResolved++;
	}
	
	public Integer getTotal() {
		return resolved + unResolved;
	}
	
	public String getResolvedPercent() {
		// A zero total divides by 1 instead, giving "0". With 1 resolved of 3, the result is
		// 33.33, which prints as "33".
		double divider = (getTotal() == 0) ? 1 : getTotal();
		synchronized (df) {
			return df.format( 100 * ((double) resolved / divider) );
		}
	}
	
    public String getResolvedStyleClass() {
        // Parses the formatted string back into a number. 33 falls in medium, 25 or below is
        // small, and 75 or above is large; a zero total yields small for both shares.
        Integer percent = new Integer(getResolvedPercent());
        if(percent <= 25) {
            return "small";
        } else if(percent >= 75){
            return "large";
        } else {
            return "medium";
        }
    }
    
    public String getUnResolvedStyleClass() {
        Integer percent = new Integer(getUnResolvedPercent());
        if(percent <= 25) {
            return "small";
        } else if(percent >= 75){
            return "large";
        } else {
            return "medium";
        }
    }
	
	public String getUnResolvedPercent() {
		double divider = (getTotal() == 0) ? 1 : getTotal();
		synchronized (df) {
			return df.format( 100 * ((double) unResolved / divider) );
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{")
			.append("resolved:").append(resolved).append(",")
			.append("unResolved:").append(unResolved)
			.append("}");
		
		return buff.toString();
	}
    public List<String> getCycleDefects() {
        return cycleDefects;
    }
    public void setCycleDefects(List<String> cycleDefects) {
        this.cycleDefects = cycleDefects;
    }
    public List<String> getPlanDefects() {
        return planDefects;
    }
    public void setPlanDefects(List<String> planDefects) {
        this.planDefects = planDefects;
    }
}
