// Stand-in for the service framework's API: a configuration tree of dotted keys.
package org.evdevia.svc.api;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ConfigWrapper {
	private final Properties properties;
	
	public ConfigWrapper(Properties properties) {
		this.properties = properties;
	}
	
	/** The entries under {@code key.}, with that prefix cut off. */
	public ConfigWrapper getSubTree(String key) {
		Properties sub = new Properties();
		for (String name : properties.stringPropertyNames())
			if (name.startsWith(key + "."))
				sub.setProperty(name.substring(key.length() + 1), properties.getProperty(name));
		return new ConfigWrapper(sub);
	}
	
	/** The immediate child keys. */
	public Set<String> keySet() {
		Set<String> keys = new TreeSet<>();
		for (String name : properties.stringPropertyNames())
			keys.add(name.split("\\.", 2)[0]);
		return keys;
	}
	
	public String get(String key) {
		return properties.getProperty(key);
	}
	
	/** A copy of all entries, keys in full. */
	public Properties toProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}
}
