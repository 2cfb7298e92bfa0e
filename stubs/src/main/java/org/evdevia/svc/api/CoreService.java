// Stand-in for the service framework's API.
package org.evdevia.svc.api;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class CoreService {
	private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
	
	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}
}
