/*
 * Holds a project version's id and name for traceability search, built either empty and filled
 * through setters or at once through the two-argument constructor.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Id and name of a project version.
 */
@XmlRootElement
public class TraceabilitySearchVersionBean {

	@XmlElement
	private Long id;
	@XmlElement
	private String name;

	/**
	 * JAXB needs a no-argument constructor to create the bean; both fields start null.
	 */
	public TraceabilitySearchVersionBean() {
	}

	public TraceabilitySearchVersionBean(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
