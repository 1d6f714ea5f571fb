/*
 * Stores and reads numbered snapshots of an issue as Version rows keyed by ISSUE_ID. Each snapshot
 * holds notes, the creator's key, the creation time and the issue's last-updated time. Reads wrap
 * rows in VersionBean objects. A lookup with no match returns an empty list, or null for the
 * single-row lookups.
 */
package com.zalviria.synapserm.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapserm.ao.Version;
import com.zalviria.synapserm.bean.VersionBean;
import com.zalviria.synapserm.manager.SequenceManager;
import com.zalviria.synapserm.manager.VersionManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultVersionManager implements VersionManager {

	private static final Logger log = Logger.getLogger(DefaultVersionManager.class);

	private final ActiveObjects activeObjects;

	private SequenceManager sequenceManager;

	public DefaultVersionManager(ActiveObjects activeObjects, SequenceManager sequenceManager) {
		this.activeObjects = activeObjects;
		this.sequenceManager = sequenceManager;
	}

	@Override
	public List<VersionBean> getVersions(Long issueId) {
		log.debug("Get Versions - issue : "+ issueId);
		Query query = Query.select().where("ISSUE_ID = ?", issueId);
		log.debug("Get Versions - query : "+ query);
		List<VersionBean> versions = new ArrayList<VersionBean>();
		// Newest version number first. An issue with no rows gives an empty list rather than null.
		Version[] versionsObj= activeObjects.find(Version.class,query.order("VERSION_NO DESC"));
		log.debug("Get Versions - versions AO : "+ versionsObj);
		if (versionsObj!= null && versionsObj.length > 0) {
			for (Version version : versionsObj) {
				versions.add(new VersionBean(version));
			}
		}
		log.debug("Get Versions - versions : "+ versions);
		return versions;
	}

	@Override
	public VersionBean createVersion(Long issueId, String notes) {
		// The row with the highest ID is taken as the latest version, so its VERSION_NO plus one
		// is the next number.
		Query query = Query.select().where("ISSUE_ID = ?", issueId);
		Version[] versionsObj= activeObjects.find(Version.class,query.order("ID DESC"));

		// The first version of an issue is 1. If the latest row has VERSION_NO 3, the next is 4.
		int nextVersionId = 1;
		if(versionsObj!= null && versionsObj.length > 0) {
			nextVersionId = versionsObj[0].getVersionNo()+1;
		}

		// Both lookups run before the insert. The snapshot records who is logged in and when the
		// issue itself was last updated.
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
		ApplicationUser loggedInuser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

		Version version = activeObjects.create(Version.class,
			new DBParam("ISSUE_ID", issueId),
			new DBParam("NOTES", notes),
			new DBParam("CREATED_BY", loggedInuser.getKey()),
			new DBParam("CREATED_DATE", new Timestamp(System.currentTimeMillis())),
			new DBParam("ISSUE_DATE",issue.getUpdated()),
			new DBParam("VERSION_NO",nextVersionId));
		return new VersionBean(version);
	}

	@Override
	public List<VersionBean> getVersion(Long issueId, Integer versionNo) {
		log.debug("Get Version - issue : "+ issueId);
		// Returns a list, even though issue and version number together normally pick out one row.
		Query query = Query.select().where("ISSUE_ID = ? and VERSION_NO = ?", issueId, versionNo);
		log.debug("Get Version - query : "+ query);
		List<VersionBean> versions = new ArrayList<VersionBean>();
		Version[] versionsObj= activeObjects.find(Version.class,query.order("VERSION_NO DESC"));
		log.debug("Get Version - versions AO : "+ versionsObj);
		if (versionsObj!= null && versionsObj.length > 0) {
			for (Version version : versionsObj) {
				versions.add(new VersionBean(version));
			}
		}
		log.debug("Get Version - versions : "+ versions);
		return versions;
	}

	@Override
	public VersionBean getVersion(Integer versionId) {
		// Looks up by primary key, not by VERSION_NO.
		Version version = activeObjects.get(Version.class, versionId);
		if(version!=null){
			return new VersionBean(version);
		}
		return null;
	}

	@Override
	public VersionBean editNotes(Long issueId, String notes, Integer versionNo) {
		log.debug("Edit Notes - issue : "+ issueId);
		Query query = Query.select().where("ISSUE_ID = ? and VERSION_NO = ?", issueId, versionNo);
		log.debug("Edit Notess- query : "+ query);
		List<VersionBean> versions = new ArrayList<VersionBean>();
		// Only the first matching row is updated and returned. Null means no version with this
		// number exists for the issue.
		Version[] versionsObj= activeObjects.find(Version.class,query.order("VERSION_NO DESC"));
		log.debug("Get Version - versions AO : "+ versionsObj);
		VersionBean versionBean = null;
		if (versionsObj!= null && versionsObj.length > 0) {
			// The notes change is written only when save is called.
			versionsObj[0].setNotes(notes);
			versionsObj[0].save();
			versionBean = new VersionBean(versionsObj[0]);
		}
		log.debug("Edit Notes - versions : "+ versions);
		return versionBean;
	}

}
