package de.tortavex.gyrex.server.application;

import de.tortavex.gyrex.server.application.config.ApplicationConfig;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.Application;
import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.eclipse.gyrex.http.extensible.application.ExtensibleApplicationComponent;
import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Provides the application and mounts it by its automount properties.
 */
@Component(service = ApplicationProvider.class, property = { "automount:Boolean=true", "automount.application.id=app",
		"automount.application.context.path=/", "automount.application.mountpoints=http:///app" })
public class DimApplicationComponent extends ExtensibleApplicationComponent {

	@Override
	public Application createApplication(final String applicationId, final IRuntimeContext context) throws Exception {
		// The registry is read when the application is created, so null is passed on if no service
		// is bound then.
		return new DimApplication(applicationId, context, config, getThreadContextRegistryService());
	}

	@Override
	protected ExtensibleApplicationConfig getExtensibleApplicationConfig() {
		return new ApplicationConfig();
	}

	// Static, so every instance of this component shares it and the static getter can read it
	// without a component reference.
	private static ThreadContextRegistryService threadContextRegistryService;

	@Reference(unbind = "unsetThreadContextRegistryService")
	public void setThreadContextRegistryService(final ThreadContextRegistryService threadWatcher) {
		threadContextRegistryService = threadWatcher;
	}

	public void unsetThreadContextRegistryService(final ThreadContextRegistryService threadWatcher) {
		// Clears the field whichever service instance is being unbound.
		threadContextRegistryService = null;
	}

	public static ThreadContextRegistryService getThreadContextRegistryService() {
		return threadContextRegistryService;
	}
}
