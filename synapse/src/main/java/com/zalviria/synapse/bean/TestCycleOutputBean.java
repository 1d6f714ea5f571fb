/*
 * Exposes a stored TestCycle entity as a read-only bean for XML output and page rendering. Most
 * getters read straight through to the entity, and date getters format its Timestamps with
 * patterns fixed per method. Status-based helpers turn the status string into allowed actions,
 * target statuses, lozenge CSS classes and flags. Equality, hashing and ordering all depend on the
 * entity ID alone, so a bean stands for one cycle row.
 */
package com.zalviria.synapse.bean;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringEscapeUtils;
import com.zalviria.synapse.ao.AutoBuildDetail;
import com.zalviria.synapse.ao.TestCycle;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestCycleOutputBean implements Comparable<TestCycleOutputBean>{

    /**
     * These keys are the only values getPrettyDate recognises; any other key gives null.
     */
    public final static String PLANNED_START = "planned-start";
    public final static String PLANNED_COMPLETE = "planned-complete";
    public final static String ACTUAL_START = "actual-start";
    public final static String ACTUAL_COMPLETE = "actual-complete";

    /**
     * The entity is not checked for null, and almost every method dereferences it.
     */
    public TestCycleOutputBean(TestCycle testCycle) {
        this.testCycle = testCycle;
    }

    protected TestCycle testCycle;

    @XmlElement
    public Integer getID() {
        return testCycle.getID();
    }

    @XmlElement
    public String getName() {
        // The name is HTML-escaped for output, while toString prints the raw name.
        return StringEscapeUtils.escapeHtml(testCycle.getName());
    }

    public Long getTpId() {
        return testCycle.getTpId();
    }

    @XmlElement
    public String getEnvironment() {
        return testCycle.getEnvironment();
    }

    @XmlElement
    public String getBuild() {
        return testCycle.getBuild();
    }

    @XmlElement
    public String getStatus() {
        return testCycle.getStatus();
    }

    public Timestamp getStartTime() {
        return testCycle.getStartTime();
    }

    public Timestamp getEndTime() {
        return testCycle.getEndTime();
    }

    public Timestamp getPlannedStartTime() {
        return testCycle.getPlannedStartTime();
    }

    public Timestamp getPlannedEndTime() {
        return testCycle.getPlannedEndTime();
    }

    /**
     * Returns null rather than an empty list when the cycle has no build details. Each detail is
     * wrapped in a new output bean on every call.
     */
    public List<AutomationBuildDetailOutputBean> getBuildDetailBean() {
        if (testCycle.getAutoBuildDetail() != null && testCycle.getAutoBuildDetail().length > 0) {
            List<AutomationBuildDetailOutputBean> buildDetailOutputBeans = new ArrayList<>();
            for (AutoBuildDetail autoBuildDetail : testCycle.getAutoBuildDetail()) {
                buildDetailOutputBeans.add(new AutomationBuildDetailOutputBean(autoBuildDetail));
            }
            return buildDetailOutputBeans;
        }
        return null;
    }
    @XmlElement
    public String getCycleStartedDate() {
        // The pattern gives date, time, milliseconds and a numeric zone offset. A new formatter is
        // made per call because SimpleDateFormat instances are not thread-safe, and the output
        // uses the JVM default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (testCycle.getStartTime() != null)
            return formatter.format(testCycle.getStartTime());
        else
            return null;
    }
    
    public String getStartedPrettyDate() {
        // Uses a display pattern with a month abbreviation that depends on the default locale. A
        // missing start time gives null rather than an empty string.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        if (testCycle.getStartTime() != null)
            return formatter.format(testCycle.getStartTime());
        else
            return null;
    }
    
    public String getCompletedPrettyDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        if (testCycle.getEndTime() != null)
            return formatter.format(testCycle.getEndTime());
        else
            return null;
    }

    @XmlElement
    public String getCycleCompletedDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (testCycle.getEndTime() != null)
            return formatter.format(testCycle.getEndTime());
        else
            return null;
    }
    
    @XmlElement
    public String getPlannedStartDate() {
        // Planned dates are shown as dates only, with no time part.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        if (testCycle.getPlannedStartTime() != null)
            return formatter.format(testCycle.getPlannedStartTime());
        else
            return null;
    }
    
    @XmlElement
    public String getPlannedEndDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        if (testCycle.getPlannedEndTime() != null)
            return formatter.format(testCycle.getPlannedEndTime());
        else
            return null;
    }

    /**
     * The actions line up by position with getApplicableCycleStatus: Start goes to Active,
     * Complete to Completed, Abort to Aborted and Resume to Active. A null or unknown status gives
     * an empty list.
     */
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        // A null status becomes the empty string, so equals can be called without a null check.
        String status = testCycle.getStatus()!=null?testCycle.getStatus():"";

        if(status.equals("Draft")) {
            actions.add("Start");
        }
        else if(status.equals("Active")) {
            actions.add("Complete");
            actions.add("Abort");
        }
        else if(status.equals("Completed") || status.equals("Aborted")) {
            actions.add("Resume");
        }

        return actions;
    }

    /**
     * Lists the statuses the cycle may move to next, in the same order as getActions. For example,
     * "Active" gives [Completed, Aborted].
     */
    public List<String> getApplicableCycleStatus() {
        List<String> statusList = new ArrayList<>();
        String status = testCycle.getStatus()!=null?testCycle.getStatus():"";

        if(status.equals("Draft")) {
            statusList.add("Active");
        }
        else if(status.equals("Active")) {
            statusList.add("Completed");
            statusList.add("Aborted");
        }
        else if(status.equals("Completed") || status.equals("Aborted")) {
            statusList.add("Active");
        }

        return statusList;
    }

    /**
     * Maps each status to a lozenge CSS class. An unknown or null status gives the empty string,
     * so no class is added.
     */
    public String getStatusLozenge() {
        String status = testCycle.getStatus()!=null?testCycle.getStatus():"";

        if(status.equals("Draft")) {
            return "aui-lozenge-complete";
        }
        else if(status.equals("Active")) {
            return "aui-lozenge-current";
        }
        else if(status.equals("Completed")) {
            return "aui-lozenge-success";
        }
        else if(status.equals("Aborted")) {
            return "aui-lozenge-moved";
        }

        return "";
    }



    /**
     * Deletion is allowed only in Draft, which is the same test isDraft uses.
     */
    public boolean isDeleteable() {
        if("Draft".equals(testCycle.getStatus())) {
            return true;
        }

        return false;
    }

    public boolean isDraft() {
        if("Draft".equals(testCycle.getStatus())) {
            return true;
        }

        return false;
    }

    public boolean isAborted() {
        if("Aborted".equals(testCycle.getStatus())) {
            return true;
        }

        return false;
    }

    public boolean isActive() {
        if("Active".equals(testCycle.getStatus())) {
            return true;
        }

        return false;
    }

    /**
     * Today is cut to local midnight, so the warning applies only to Active cycles whose planned
     * end is before the start of today. A cycle planned to end today gets no warning until the
     * next day.
     */
    public boolean hasWarning() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if("Active".equals(testCycle.getStatus()) && testCycle.getPlannedEndTime()!=null && testCycle.getPlannedEndTime().before(today.getTime())) {
            return true;
        }

        return false;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append("{").append("ID:").append(testCycle.getID()).append(",")
                .append("name:").append(testCycle.getName()).append(",")
                .append("tpId:").append(testCycle.getTpId()).append(",")
                .append("status:").append(testCycle.getStatus()).append(",")
                .append("environment:").append(testCycle.getEnvironment()).append(",")
                .append("build:").append(testCycle.getBuild()).append(",")
                .append("startTime:").append(testCycle.getStartTime()).append(",")
                .append("endTime:").append(testCycle.getEndTime()).append(",")
                .append("plannedStartTime:").append(testCycle.getPlannedStartTime()).append(",")
                .append("plannedEndTime:").append(testCycle.getPlannedEndTime())
                .append("}");

        return buff.toString();
    }

    /**
     * Two beans are equal when their cycle IDs match, whatever their other fields hold. Both IDs
     * must be non-null, because intValue unboxes them.
     */
    public boolean equals(Object other) {

        if (!(other instanceof TestCycleOutputBean)) {
            return false;
        }
        TestCycleOutputBean othr = (TestCycleOutputBean) other;
        if (this.getID().intValue() == othr.getID().intValue()) {
            return true;
        }

        return false;
    }

    public int hashCode() {
        // Depends only on the ID, so it matches equals. Example: ID 25 gives 25/10 = 2, then 37*2
        // + 25 = 99. An ID of zero or below divides 1 by 10, which gives 0, so the result is the
        // ID itself.
        int result = (this.getID().intValue()>0?this.getID().intValue():1)/(10);
        int temp = this.getID();
        result = 37 * result + temp;
        return result;
    }
    /**
     * Picks one of the four stored times by its constant key and formats it with the display
     * pattern. A missing timestamp or an unknown key falls through to null. A null key throws,
     * because a switch on a null String does.
     */
    public String getPrettyDate(String whichDate) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

        switch (whichDate) {
            case PLANNED_START: {
                if (testCycle.getPlannedStartTime() != null)
                    return formatter.format(testCycle.getPlannedStartTime());

                break;
            }
            case PLANNED_COMPLETE: {
                if (testCycle.getPlannedEndTime() != null)
                    return formatter.format(testCycle.getPlannedEndTime());

                break;
            }
            case ACTUAL_START: {
                if (testCycle.getStartTime() != null)
                    return formatter.format(testCycle.getStartTime());

                break;
            }
            case ACTUAL_COMPLETE: {
                if (testCycle.getEndTime() != null)
                    return formatter.format(testCycle.getEndTime());

                break;
            }
            default:
                break;

        }

        return null;
    }

    /**
     * Orders beans by ascending ID, which agrees with equals.
     */
    @Override
    public int compareTo(TestCycleOutputBean arg0) {
        return this.getID().compareTo(arg0.getID());
    }

}
