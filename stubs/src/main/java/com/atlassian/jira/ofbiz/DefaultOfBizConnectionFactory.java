// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.ofbiz;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/** Stand-in for the host's DefaultOfBizConnectionFactory (the issue-tracker host is served by no registry):
 * JDBC connections to the host's database, which the host's loader sets once. */
public class DefaultOfBizConnectionFactory {

	private static volatile DataSource dataSource;

	/** Called by the host's loader at start. */
	public static void setDataSource(DataSource source) {
		dataSource = source;
	}

	public Connection getConnection() throws SQLException {
		if (dataSource == null) {
			throw new SQLException("The host's database is not set up");
		}
		return dataSource.getConnection();
	}
}
