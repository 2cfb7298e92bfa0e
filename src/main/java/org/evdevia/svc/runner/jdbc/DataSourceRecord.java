/*
 * Carries everything about one named data source in a single value: the pool, the health check
 * built for it, and the configuration entries it was created from. All fields are set once, in the
 * constructor.
 */
package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import org.evdevia.svc.api.ConfigWrapper;

/**
 * An activated data source with its health check, maybe {@code null}, and the configuration it was
 * created from.
 */
class DataSourceRecord {
	private final HikariDataSource dataSource;
	private final JdbcHealthCheck healthCheck;
	private final ConfigWrapper dsConfig;
	
	DataSourceRecord(HikariDataSource dataSource, JdbcHealthCheck healthCheck, ConfigWrapper dsConfig) {
		this.dataSource = dataSource;
		this.healthCheck = healthCheck;
		this.dsConfig = dsConfig;
	}
	
	HikariDataSource getDataSource() {
		return dataSource;
	}
	
	JdbcHealthCheck getHealthCheck() {
		return healthCheck;
	}
}
