package de.tortavex.gyrex.server.application;

import de.tortavex.gyrex.server.application.config.ApplicationConfig;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.Application;
import org.eclipse.gyrex.http.extensible.application.ExtensibleApplicationComponent;
import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;

public class DimApplicationComponent extends ExtensibleApplicationComponent {

	@Override
	public Application createApplication(final String applicationId, final IRuntimeContext context) throws Exception {
		// The registry is read once, here; the application keeps that instance, or null if none
		// was set, and later set or unset calls do not reach it.
		return new DimApplication(applicationId, context, config, getThreadContextRegistryService());
	}

	@Override
	protected ExtensibleApplicationConfig getExtensibleApplicationConfig() {
		return new ApplicationConfig();
	}

	/**
	 * Static, so one registry is shared by every component instance.
	 */
	private static ThreadContextRegistryService threadContextRegistryService;

	public static void setThreadContextRegistryService(final ThreadContextRegistryService threadWatcher) {
		threadContextRegistryService = threadWatcher;
	}

	public static void unsetThreadContextRegistryService(final ThreadContextRegistryService threadWatcher) {
		// Clears the field whichever service is passed in.
		threadContextRegistryService = null;
	}

	public static ThreadContextRegistryService getThreadContextRegistryService() {
		return threadContextRegistryService;
	}
}
