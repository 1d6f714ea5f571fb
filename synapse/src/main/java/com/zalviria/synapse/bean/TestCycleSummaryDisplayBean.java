/*
 * Groups a cycle bean with its run and defect statistics, plus a flag for whether any runs exist,
 * for a summary view.
 */
package com.zalviria.synapse.bean;

public class TestCycleSummaryDisplayBean {
    
    private TestCycleOutputBean cycle;
    
    private RunStatBean runStat;
    
    private DefectStatBean defectStat;
    
    /**
     * Defaults to false and is left out of toString.
     */
    private boolean runsAvailable;

    public TestCycleOutputBean getCycle() {
        return cycle;
    }

    public void setCycle(TestCycleOutputBean cycle) {
        this.cycle = cycle;
    }

    public RunStatBean getRunStat() {
        return runStat;
    }

    public void setRunStat(RunStatBean runStat) {
        this.runStat = runStat;
    }

    public DefectStatBean getDefectStat() {
        return defectStat;
    }

    public void setDefectStat(DefectStatBean defectStat) {
        this.defectStat = defectStat;
    }

    /**
     * Relies on each nested bean's own toString, and null parts print as the text null.
     */
    public String toString() {
	StringBuffer buff = new StringBuffer();
	
	buff.append("{")
	.append("cycle:").append(cycle).append(",")
	.append("runStat:").append(runStat).append(",")
	.append("defectStat:").append(defectStat)
	.append("}");
	
	return buff.toString();
    }

	public boolean isRunsAvailable() {
		return runsAvailable;
	}

	public void setRunsAvailable(boolean runsAvailable) {
		this.runsAvailable = runsAvailable;
	}
}
