/*
 * Presents a stored version record: most getters read through to the wrapped Version. Baseline
 * name and ID, formatted date, baselines and author display name are held on the bean itself.
 * Callers set them, except the display name, which is resolved lazily.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapserm.ao.Version;

import java.sql.Timestamp;
import java.util.Collection;

public class VersionBean {
	
	private String baselineName;	
	
	private Integer baselineId;	
    
	/**
	 * Protected, so subclasses and package classes can reach the same record; VersionDisplayBean
	 * passes it to this constructor.
	 */
	protected Version versionAO;
    
    public VersionBean(Version versionAO) {
        this.versionAO = versionAO;
    }

    public Integer getId() {
    	return versionAO.getID();
    }

    public Long getIssueId() {
        return versionAO.getIssueId();
    }

    public Integer getVersionNo() {
        return versionAO.getVersionNo();
    }
    
    public String getVersionNotes() {
        return versionAO.getNotes();
    }
    
    public Timestamp getCreatedDate() {
        return versionAO.getCreatedDate();
    }

    public String getAuthor(){
        return versionAO.getCreatedBy();
    }
    
    public String getBaselineName() {
        return baselineName;
    }

    public Integer getBaselineId() {
    	return baselineId;
    }
	
    public Timestamp getIssueDate() {
        return versionAO.getIssueDate();
    }
    
    public void setBaselineName(String baselineName) {
		this.baselineName = baselineName;    	
    }

    public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}
    
    private String formattedDate;

	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}    

	private String authorDisplayName;

	public String getAuthorDisplayName() {
		// Resolved on the first call. It starts from the raw author key, then replaces it with the
		// display name when the user manager finds a user for that key. The result is cached,
		// fallback included, and setting null forces a fresh lookup on the next call.
		if(authorDisplayName == null) {
			authorDisplayName = getAuthor();
			ApplicationUser author = ComponentAccessor.getUserManager().getUserByKey(getAuthor());
			if (author!=null){
				authorDisplayName = author.getDisplayName();
			}					
		}
		return authorDisplayName;
	}

	public void setAuthorDisplayName(String authorDisplayName) {
		this.authorDisplayName = authorDisplayName;
	}	

	private Collection<BaselineOutputBean> baselines;

	public Collection<BaselineOutputBean> getBaselines() {
		return baselines;
	}

	public void setBaselines(Collection<BaselineOutputBean> baselines) {
		this.baselines = baselines;
	}	

}
