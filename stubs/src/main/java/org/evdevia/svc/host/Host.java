// Stand-in for the service host: starts each Component with a registry, the configuration of the
// folder given as argument and a core service, then reads the commands reload and health.
package org.evdevia.svc.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.monitoring.HealthCheck;

public class Host {
	public static void main(String[] args) throws Exception {
		ServiceRegistry registry = new ServiceRegistry();
		ConfigurationEngine engine = new ConfigurationEngine(Path.of(args[0]));
		CoreService core = new CoreService();
		ServiceContext context = new ServiceContext(registry, engine, core);
		List<Component> components = ServiceLoader.load(Component.class).stream().map(ServiceLoader.Provider::get).toList();
		for (Component component : components)
			component.start(context);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("reload"))
				engine.reload();
			else if (line.trim().equals("health"))
				registry.getServices(HealthCheck.class).values().forEach(check -> {
					try {
						check.check();
						System.out.println(check.getId() + " OK");
					} catch (Exception e) {
						System.out.println(check.getId() + " FAILED: " + e);
					}
				});
			else
				System.out.println("Commands: reload, health; end of input stops.");
		}
		
		for (Component component : components)
			component.stop(context);
		// Cancelled tasks are dropped, so the host exits unless a task is still pending.
		core.getScheduledExecutorService().shutdown();
	}
}
