package org.evdevia.svc.runner.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServicePriority(10)
public class JdbcComponent implements Component {
	private static final Logger log = LoggerFactory.getLogger(JdbcComponent.class);
	
	private static final String PID = "org.evdevia.jdbc.provider";
	/**
	 * Retry delays in seconds. The first entry is the initial delay, and later attempts step
	 * through the rest and then stay at the last one: 5, 10, 15, 30, 60, 60...
	 */
	private static final long START_INTERVALS[] = { 5, 10, 15, 30, 60 };
	
	static {
		// Drivers visible in this module's layer are registered with DriverManager once, when the
		// class loads.
		ServiceLoader<Driver> loader = ServiceLoader.load(JdbcComponent.class.getModule().getLayer(), Driver.class);
		for (Driver driver : loader) {
			log.info("Registering JDBC driver [{}].", driver.getClass().getName());
			try {
				DriverManager.registerDriver(driver);
			} catch (SQLException e) {
				/* Log the error and continue with the remaining drivers */
				log.error("Failed to register JDBC driver [{}]", driver.getClass().getName(), e);
			}
		}
	}
	
	/**
	 * Holds only activated data sources, keyed by name, while pending retries live in
	 * startJobs. Both maps are null before the first configuration and after stop, and are
	 * guarded by this.
	 */
	private SortedMap<String, DataSourceRecord> dataSources;
	private SortedMap<String, StartDataSourceRunnable> startJobs;
	
	/**
	* Register data source and healthcheck and make them available.
	* 
	* @param registry service registry
	* @param key data source name
	* @param ds data source
	* @param healthCheck health check, maybe {@code null} to indicate no health check
	* @param dsConfig data source configuration used to create data source
	* 
	* @return true in case of a successful startup, false if any other error occurred
	* @throws InterruptedException if the current thread has been interrupted
	*/
	private boolean activateDataSource(ServiceRegistry registry, String key, HikariDataSource ds, JdbcHealthCheck healthCheck, ConfigWrapper dsConfig) throws InterruptedException {
		log.info("Activating datasource [{}] with URL [{}].", key, ds.getJdbcUrl());
		
		Connection connection = null;
		try {
			
			/* First try to connect to the database to see if we have a valid data source */			
			if (Thread.interrupted())
				throw new InterruptedException();
			
			connection = ds.getConnection();
			if (Thread.interrupted())
				throw new InterruptedException();
			DatabaseMetaData md = connection.getMetaData();
			log.info("Connected datasource [{}] to [{}], version [{}] using driver [{}], version [{}].", key, md.getDatabaseProductName(), md.getDatabaseProductVersion(), md.getDriverName(), md.getDriverVersion());
			
			// Registration happens under the lock so it does not interleave with a reload or stop
			// replacing the maps.
			synchronized (this) {
				
				/* Data source becomes active now */
				dataSources.put(key, new DataSourceRecord(ds, healthCheck, dsConfig));
				startJobs.remove(key);
								
				/* Now expose */
				registry.addService(key, DataSource.class, ds);
				if (healthCheck != null) registry.addService(healthCheck.getId(), HealthCheck.class, healthCheck);
				
				log.info("Successfully activated JDBC datasource [{}].", key);
				return true;
			}
		} catch (InterruptedException e) {
			// Rethrown apart from other errors so an interrupted attempt is not rescheduled.
			throw e;
		} catch (Throwable e) {
			log.error("Activating datasource [{}] failed", key, e);
			return false;
		} finally {
			// The probe connection always goes back to the pool, also after a failure.
			if (connection != null)
				try {
					connection.close();
				} catch (SQLException e) {
					log.warn("Error returning probe connection to pool for datasource [" + key + "]", e);				
				}
		}
	}

	/**
	 * Expects key to be present in dataSources. Services are removed before the pool is closed, so
	 * the registry no longer hands out a closing pool.
	 */
	private void closeDataSource(ServiceRegistry registry, String key) {
		registry.removeService(key, DataSource.class);
		
		DataSourceRecord dr = dataSources.get(key);
		if (dr.getHealthCheck() != null) registry.removeService(dr.getHealthCheck().getId(), HealthCheck.class);
		
		log.info("Closing JDBC datasource [{}]...", key);
		try {
			dr.getDataSource().close();
			log.info("Successfully closed JDBC datasource [{}].", key);
		} catch (Throwable e) {
			log.error("Error closing JDBC datasource [{}].", key, e);
		}
	}

	/**
	 * Callers hold the lock. Pending start jobs are cancelled with interruption and their pools
	 * closed first, then active pools are closed, and null maps are skipped.
	 */
	private void closeDataSources(ServiceRegistry registry) {
		if (startJobs != null) {
			for (Map.Entry<String, StartDataSourceRunnable> e: startJobs.entrySet()) {
				log.info("Cancelling start job for datasource [{}]", e.getKey());
				e.getValue().future.cancel(true);
				e.getValue().dataSource.close();
			}
		}
		
		if (dataSources != null) {
			for (String key : dataSources.keySet())
				closeDataSource(registry, key);
		}
	}

	private class StartDataSourceRunnable implements Runnable {
		private final String key;
		private final HikariDataSource dataSource;
		private final JdbcHealthCheck healthCheck;
		private final ConfigWrapper dsConfig;

		private final ServiceRegistry registry;
		private final ScheduledExecutorService scheduledExecutorService;

		private int ntry;
		/** The future of the pending attempt, cancelled by a reload or stop while startJobs holds this job. */
		private Future<?> future;

		public StartDataSourceRunnable(String key, HikariDataSource dataSource, JdbcHealthCheck healthCheck, ConfigWrapper dsConfig, ServiceRegistry registry, ScheduledExecutorService scheduledExecutorService) {
			super();
			
			this.key = key;
			this.dataSource = dataSource;
			this.healthCheck = healthCheck;
			this.dsConfig = dsConfig;
			this.registry = registry;
			this.scheduledExecutorService = scheduledExecutorService;
			
			this.ntry = 0;
		}
		
		/**
		 * ntry is incremented before this call, so after retry 1 the delay is 10 s, after retry 3
		 * it is 30 s, and from retry 4 on it stays at 60 s.
		 */
		private long getNextExecutionDelay() {
			if (ntry >= START_INTERVALS.length) return START_INTERVALS[START_INTERVALS.length - 1];
			return START_INTERVALS[ntry];
		}
		
		@Override
		public void run() {
			try {
				++ntry;
				log.error("Retry no. [{}] to connect to database [{}].", ntry, key);
				
				// A failed attempt reschedules this same runnable, keeping its retry count, if the current
				// configuration still holds it; the job keeps the new future so that a reload or stop
				// cancels it.
				if (! activateDataSource(registry, key, dataSource, healthCheck, dsConfig)) {
					synchronized (JdbcComponent.this) {
						if (startJobs != null && startJobs.get(key) == this)
							future = scheduledExecutorService.schedule(this, getNextExecutionDelay(), TimeUnit.SECONDS);
					}
				}
				
			} catch (InterruptedException e) {
				log.error("Retry no. [{}] to connect to database [{}] has been interrupted.", ntry, key, e);
			}
		}
	}
	
	
	@Override
	public void start(ServiceContext svcCtxt) throws Exception {
		ServiceRegistry registry = svcCtxt.getService(ServiceRegistry.class).get();
		ConfigurationEngine engine = svcCtxt.getService(ConfigurationEngine.class).get();
		CoreService cs = svcCtxt.getService(CoreService.class).get();
		ScheduledExecutorService scheduledExecutorService = cs.getScheduledExecutorService();
		
		// Every configuration update closes all existing data sources and rebuilds them from the
		// "datasource" subtree, one per key.
		engine.listen(PID, (config) -> {
			ConfigWrapper datasources = config.getSubTree("datasource");
			synchronized (this) {				
				closeDataSources(registry);
				dataSources = new TreeMap<>();
				startJobs = new TreeMap<>();
			}
			for (String key: datasources.keySet()) {
				ConfigWrapper dsConfig = datasources.getSubTree(key);
				log.info("Creating JDBC datasource [{}]...", key);
				
				try {
					HikariDataSource ds = DataSourceHelper.createDataSource(dsConfig);
					JdbcHealthCheck healthCheck = JdbcHealthCheck.ofConfig(key, ds, dsConfig);
					log.info("Successfully created JDBC datasource [{}] with health check [{}].", key, healthCheck);

					// The first attempt runs synchronously in the listener, and a retry job is
					// scheduled only on failure.
					if (! activateDataSource(registry, key, ds, healthCheck, dsConfig)) {

						/* Connection could not be established at first glance, so schedule repeated connection attempts */
					
						long secs = START_INTERVALS[0];
						log.info("Unable to connect JDBC datasource [{}] at first glance, retrying in [{}s].", key, secs);
						StartDataSourceRunnable job = new StartDataSourceRunnable(key, ds, healthCheck, dsConfig, registry, scheduledExecutorService);
						ScheduledFuture<?> future = scheduledExecutorService.schedule(
								job, 
								START_INTERVALS[0], 
								TimeUnit.SECONDS
						);
						
						synchronized (this) {
							job.future = future;
							startJobs.put(key, job);
						}
						
					}			
				} catch (Throwable e) {
					// A failure for one data source is logged and the remaining keys are still
					// processed.
					log.error("Error creating JDBC datasource [{}].", key, e);
				}
			}
			
		});
	}

	@Override
	public void stop(ServiceContext svcCtxt) throws Exception {
		ServiceRegistry registry = svcCtxt.getService(ServiceRegistry.class).get();
		// Nulling the maps marks the component stopped, and closeDataSources skips them until the
		// next configuration.
		synchronized (this) {
			closeDataSources(registry);
			dataSources = null;
			startJobs = null;
		}		
	}
}
