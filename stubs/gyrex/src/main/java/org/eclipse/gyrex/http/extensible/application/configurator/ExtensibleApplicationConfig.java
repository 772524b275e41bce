// Stand-in for Gyrex (API): the configuration of an extensible application.
package org.eclipse.gyrex.http.extensible.application.configurator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;

public class ExtensibleApplicationConfig {

	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private Bundle bundle;

	/** Merges the given properties into the held ones: a key that is absent keeps its value. */
	public void updateConfig(final Map<String, ?> theProperties) {
		properties.putAll(theProperties);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(final Bundle bundle) {
		this.bundle = bundle;
	}
}
