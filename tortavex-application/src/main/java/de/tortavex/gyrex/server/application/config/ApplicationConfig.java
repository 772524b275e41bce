/*
 * Adds a transactional flag, false by default, to the Gyrex extensible application configuration.
 * updateConfig passes the properties straight to the parent and leaves the flag unchanged.
 */
package de.tortavex.gyrex.server.application.config;

import java.util.Map;

import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;

public class ApplicationConfig extends ExtensibleApplicationConfig {

	public static final String CONFIG_TRANSACTION_MANAGED = "gyrex.transaction.managed";
	private boolean transactional = false;

	public boolean isTransactional() {
		return transactional;
	}

	public void setTransactional(final boolean transactional) {
		this.transactional = transactional;
	}

	@Override
	public void updateConfig(final Map<String, ?> theProperties) {
		super.updateConfig(theProperties);
	}

}
