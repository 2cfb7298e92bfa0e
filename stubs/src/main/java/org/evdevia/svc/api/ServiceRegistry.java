// Stand-in for the service framework's API: services by type and name, each change logged.
package org.evdevia.svc.api;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistry {
	private static final Logger log = LoggerFactory.getLogger(ServiceRegistry.class);
	
	private final Map<Class<?>, Map<String, Object>> services = new HashMap<>();
	
	public synchronized <T> void addService(String name, Class<T> type, T service) {
		services.computeIfAbsent(type, t -> new TreeMap<>()).put(name, service);
		log.info("Added service [{}] of type [{}].", name, type.getName());
	}
	
	public synchronized void removeService(String name, Class<?> type) {
		if (services.getOrDefault(type, new TreeMap<>()).remove(name) != null)
			log.info("Removed service [{}] of type [{}].", name, type.getName());
	}
	
	/** Services of the type, keyed by name. */
	@SuppressWarnings("unchecked")
	public synchronized <T> Map<String, T> getServices(Class<T> type) {
		return new TreeMap<>((Map<String, T>) services.getOrDefault(type, Map.of()));
	}
}
