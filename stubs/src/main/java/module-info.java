// Stand-in for the service framework's API and host: only what the JDBC component calls.
module org.evdevia.svc.api {
	requires org.slf4j;
	
	exports org.evdevia.svc.api;
	exports org.evdevia.svc.api.monitoring;
	
	uses org.evdevia.svc.api.Component;
}
