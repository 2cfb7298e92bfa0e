/*
 * Drives JdbcComponent through the stub host services. Each test writes the component's properties
 * file, starts the component, then inspects the registry's DataSource and HealthCheck services. H2
 * databases serve as targets; a file URL with IFEXISTS=TRUE fails until its file exists, which
 * stands for a database that is down. After each test the component is stopped and the test's own
 * executor is shut down at once, so no retry outlives the test.
 */
package org.evdevia.svc.runner.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.monitoring.HealthCheck;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs JdbcComponent as the host does, configured through a properties file in a temporary folder. */
class JdbcComponentTest {
	/**
	 * JUnit gives each test a fresh folder, so config files and file databases never carry over
	 * between tests.
	 */
	@TempDir
	Path dir;
	
	private final ServiceRegistry registry = new ServiceRegistry();
	private final CoreService core = new CoreService();
	private final JdbcComponent component = new JdbcComponent();
	private ConfigurationEngine engine;
	private ServiceContext context;
	
	private void configure(String... lines) throws Exception {
		// The file name is the PID the component is configured under: the stub engine reads
		// <pid>.properties. Rewriting the file and then calling engine.reload is how a test
		// changes the configuration.
		Files.write(dir.resolve("org.evdevia.jdbc.provider.properties"), List.of(lines));
	}
	
	private void start(String... lines) throws Exception {
		configure(lines);
		// The file must exist before start, because the stub engine reads it as soon as a listener
		// registers and a missing file throws IOException.
		engine = new ConfigurationEngine(dir);
		context = new ServiceContext(registry, engine, core);
		component.start(context);
	}
	
	private Map<String, DataSource> dataSources() {
		return registry.getServices(DataSource.class);
	}
	
	@AfterEach
	void stop() throws Exception {
		// This also runs after tests that already stopped the component, so a second stop must do
		// no harm.
		component.stop(context);
		// shutdownNow drops queued retries and interrupts a running one. JUnit builds a new test
		// instance per test, so each test has its own CoreService and executor.
		core.getScheduledExecutorService().shutdownNow();
	}
	
	@Test
	void exposesEachDataSourceAndSkipsABadOne() throws Exception {
		// poolSize is not a HikariCP property, so creating "bad" throws and only "main" is
		// registered; the failure must not stop "main".
		start("datasource.main.jdbcUrl=jdbc:h2:mem:main", "datasource.bad.jdbcUrl=jdbc:h2:mem:bad", "datasource.bad.poolSize=3");
		
		assertEquals(Set.of("main"), dataSources().keySet());
		try (Connection connection = dataSources().get("main").getConnection()) {
			assertTrue(connection.isValid(1));
		}
		// No healthcheck.query is set, so ofConfig returns null and no HealthCheck is registered.
		assertTrue(registry.getServices(HealthCheck.class).isEmpty());
	}
	
	@Test
	void healthCheckFailsOnceItsDatabaseIsGone() throws Exception {
		String url = "jdbc:h2:" + dir.resolve("db");
		// Opening the URL once creates db.mv.db, so the IFEXISTS=TRUE URL below can connect.
		DriverManager.getConnection(url).close();
		// The 500 ms connectionTimeout caps how long check waits for a connection once the
		// database is gone.
		start("datasource.db.jdbcUrl=" + url + ";IFEXISTS=TRUE", "datasource.db.connectionTimeout=500", "datasource.db.healthcheck.query=SELECT 1");
		HealthCheck check = registry.getServices(HealthCheck.class).get("jdbc.db");
		check.check();
		
		// SHUTDOWN closes the database and deleting its file stops IFEXISTS=TRUE from reopening
		// it, so the next getConnection in check fails.
		dataSources().get("db").getConnection().createStatement().execute("SHUTDOWN");
		Files.delete(dir.resolve("db.mv.db"));
		assertThrows(SQLException.class, check::check);
	}
	
	@Test
	void exposesAnUnreachableDatabaseOnceItAnswers() throws Exception {
		String url = "jdbc:h2:" + dir.resolve("late");
		// The file is not there yet, so the first attempt fails. start still returns normally and
		// registers no DataSource.
		start("datasource.late.jdbcUrl=" + url + ";IFEXISTS=TRUE");
		assertTrue(dataSources().isEmpty());
		
		DriverManager.getConnection(url).close();
		Thread.sleep(6000); // the first retry runs at 5 s
		assertEquals(Set.of("late"), dataSources().keySet());
	}
	
	@Test
	void reloadReplacesTheDataSources() throws Exception {
		start("datasource.old.jdbcUrl=jdbc:h2:mem:old");
		// The reference is kept so the test can see that reload closed this pool.
		HikariDataSource old = (HikariDataSource) dataSources().get("old");
		
		configure("datasource.new.jdbcUrl=jdbc:h2:mem:new");
		// Reload hands the whole new configuration to the component: "old" must be unregistered
		// and closed, not merely joined by "new".
		engine.reload();
		assertEquals(Set.of("new"), dataSources().keySet());
		assertTrue(old.isClosed());
	}
	
	@Test
	void stopClosesAndUnregistersAll() throws Exception {
		start("datasource.main.jdbcUrl=jdbc:h2:mem:main", "datasource.main.healthcheck.query=SELECT 1");
		HikariDataSource ds = (HikariDataSource) dataSources().get("main");
		
		// Stopping here makes the @AfterEach stop a second call.
		component.stop(context);
		assertTrue(dataSources().isEmpty());
		assertTrue(registry.getServices(HealthCheck.class).isEmpty());
		assertTrue(ds.isClosed());
	}
	
	@Test
	void stopCancelsLaterRetries() throws Exception {
		start("datasource.late.jdbcUrl=jdbc:h2:" + dir.resolve("late") + ";IFEXISTS=TRUE");
		Thread.sleep(8000); // the first retry, at 5 s, fails within about 1 s
		
		component.stop(context);
		// As the host does at exit: cancelled retries are dropped, a pending one would keep the executor.
		ScheduledExecutorService executor = core.getScheduledExecutorService();
		// shutdown, unlike shutdownNow, still lets delayed tasks run, so termination within 1 s
		// shows that stop left no retry scheduled.
		executor.shutdown();
		assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));
	}
	
	@Test
	void stopClosesAPendingPool() throws Exception {
		// initializationFailTimeout=-1 lets the pool start without reaching the database, so its
		// threads keep trying in the background. After stop, every thread whose name begins with
		// "pending:" must end within 1 s.
		start("datasource.p.jdbcUrl=jdbc:h2:" + dir.resolve("p") + ";IFEXISTS=TRUE", "datasource.p.poolName=pending", "datasource.p.initializationFailTimeout=-1", "datasource.p.connectionTimeout=250");
		
		component.stop(context);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("pending:")) {
				thread.join(1000);
				assertFalse(thread.isAlive(), thread.getName());
			}
	}
}
