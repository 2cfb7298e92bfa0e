// Stand-in for the service framework's API.
package org.evdevia.svc.api.monitoring;

public interface HealthCheck {
	String getId();
	
	/** Returns when healthy, and throws with the reason otherwise. */
	void check() throws Exception;
}
