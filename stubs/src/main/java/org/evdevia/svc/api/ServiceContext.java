// Stand-in for the service framework's API: the services that the host hands to a component.
package org.evdevia.svc.api;

import java.util.Optional;
import java.util.stream.Stream;

public class ServiceContext {
	private final Object[] services;
	
	public ServiceContext(ServiceRegistry registry, ConfigurationEngine engine, CoreService core) {
		this.services = new Object[] { registry, engine, core };
	}
	
	public <T> Optional<T> getService(Class<T> type) {
		return Stream.of(services).filter(type::isInstance).map(type::cast).findFirst();
	}
}
