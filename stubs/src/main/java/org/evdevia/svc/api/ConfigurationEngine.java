// Stand-in for the service framework's API: each PID's configuration is <pid>.properties in a folder.
package org.evdevia.svc.api;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

public class ConfigurationEngine {
	private final Path folder;
	private final Map<String, List<Consumer<ConfigWrapper>>> listeners = new TreeMap<>();
	
	public ConfigurationEngine(Path folder) {
		this.folder = folder;
	}
	
	/** Hands the current configuration to the listener at once, and again on each reload. */
	public synchronized void listen(String pid, Consumer<ConfigWrapper> listener) throws IOException {
		listeners.computeIfAbsent(pid, p -> new ArrayList<>()).add(listener);
		listener.accept(read(pid));
	}
	
	public synchronized void reload() throws IOException {
		for (Map.Entry<String, List<Consumer<ConfigWrapper>>> e : listeners.entrySet()) {
			ConfigWrapper config = read(e.getKey());
			e.getValue().forEach(listener -> listener.accept(config));
		}
	}
	
	private ConfigWrapper read(String pid) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(folder.resolve(pid + ".properties"))) {
			properties.load(reader);
		}
		return new ConfigWrapper(properties);
	}
}
