/*
 * JAXB tally of cycle statuses. Callers can change the counters only through the increment
 * methods, since there are no setters. toString prints them as a compact object, e.g.
 * {draft:2,active:1,completed:0,aborted:0}.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cycle status tallies of a test plan. The counters start at 0.
 */
@XmlRootElement
public class CycleStatBean {

	@XmlElement
	private Integer draft = 0;

	@XmlElement
	private Integer active = 0;

	@XmlElement
	private Integer completed = 0;

	@XmlElement
	private Integer aborted = 0;

	public Integer getDraft() {
		return draft;
	}

	public Integer getActive() {
		return active;
	}

	public Integer getCompleted() {
		return completed;
	}

	public Integer getAborted() {
		return aborted;
	}

	public void incrementDraft() {
		// Unboxes the Integer, adds one and boxes it again. The counter is never null, because
		// each field starts at 0.
		draft++;
	}

	public void incrementActive() {
		active++;
	}

	public void incrementCompleted() {
		completed++;
	}

	public void incrementAborted() {
		aborted++;
	}

	@Override
	public String toString() {
		return "{draft:" + draft + ",active:" + active + ",completed:" + completed + ",aborted:" + aborted + "}";
	}
}
