/*
 * Gives a data source an optional health check. ofConfig builds one only when a query is
 * configured, and each call to check borrows a pool connection, runs that query and gives the
 * connection back. An SQLException from getConnection or execute propagates as the failure reason.
 */
package org.evdevia.svc.runner.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.monitoring.HealthCheck;

/**
 * Runs the configured query on a connection from the pool: the check fails when the database can't
 * be reached or the query fails.
 */
class JdbcHealthCheck implements HealthCheck {
	private final String id;
	private final DataSource dataSource;
	private final String query;
	
	private JdbcHealthCheck(String id, DataSource dataSource, String query) {
		this.id = id;
		this.dataSource = dataSource;
		this.query = query;
	}
	
	/**
	 * @return the health check with id "jdbc.<name>", or {@code null} if the data source sets no
	 *         "healthcheck.query"
	 */
	static JdbcHealthCheck ofConfig(String name, DataSource dataSource, ConfigWrapper dsConfig) {
		String query = dsConfig.get("healthcheck.query");
		return query == null ? null : new JdbcHealthCheck("jdbc." + name, dataSource, query);
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public void check() throws SQLException {
		// Resources close in reverse order, statement then connection, which returns the
		// connection to the pool even when execute throws. The query's result is ignored; only its
		// success counts.
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute(query);
		}
	}
	
	@Override
	public String toString() {
		// For name db and query SELECT 1 this gives "jdbc.db [SELECT 1]".
		return id + " [" + query + "]";
	}
}
