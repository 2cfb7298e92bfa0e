/*
 * Turns one data source's configuration into an unstarted HikariCP pool. The health-check entries
 * are dropped first because HikariConfig accepts only its own property names.
 */
package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import org.evdevia.svc.api.ConfigWrapper;

class DataSourceHelper {
	private DataSourceHelper() {
	}
	
	/**
	 * Creates a pool from the data source's entries, which are HikariCP's own property names, all
	 * but those under "healthcheck". An unknown key or a bad value throws. The pool does not connect
	 * before its first getConnection, so a database that is down is left to the retries.
	 */
	static HikariDataSource createDataSource(ConfigWrapper dsConfig) {
		Properties properties = dsConfig.toProperties();
		properties.keySet().removeIf(key -> key.toString().startsWith("healthcheck."));
		
		HikariDataSource ds = new HikariDataSource();
		// Copying a validated HikariConfig into a pool made with the no-argument constructor keeps
		// the pool lazy. The constructor that takes a HikariConfig would open connections at once.
		new HikariConfig(properties).copyStateTo(ds);
		return ds;
	}
}
