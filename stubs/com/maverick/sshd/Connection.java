package com.maverick.sshd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SSH daemon's connection: only the property store that the proxy reads and writes.
 */
public class Connection {
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public boolean containsProperty(String name) {
		return properties.containsKey(name);
	}
}
