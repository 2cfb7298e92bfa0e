/**
 * Module that publishes the JDBC Component service and discovers JDBC drivers through
 * ServiceLoader.
 */
module org.evdevia.svc.runner.jdbc {
	requires java.sql;
	
	requires com.zaxxer.hikari;
	requires org.evdevia.svc.api;
	requires org.slf4j;
	
	uses java.sql.Driver;
	
	provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.jdbc.JdbcComponent;
}
