/*
 * Watches the OSGi service registry for ApplicationProvider services while the component is
 * active. Activation wraps the bundle context and both injected Gyrex managers in an
 * ApplicationRegistrationTracker. A ServiceTracker then uses that object as its customizer, so it
 * receives each provider the tracker picks up. Deactivation closes the ServiceTracker if one was
 * opened.
 */
package de.tortavex.gyrex.server.application.internal;

import de.tortavex.gyrex.server.application.automount.ApplicationRegistrationTracker;

import org.eclipse.gyrex.context.definitions.IRuntimeContextDefinitionManager;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Component which, once activated, tracks {@link ApplicationProvider}
 * services using an {@link ApplicationRegistrationTracker} as customizer.
 * The tracker is closed when this component shuts down.
 */
@Component
public class AutomountTrackerComponent {

	/**
	 * Built on every activation, even when tracking is skipped.
	 */
	private ApplicationRegistrationTracker registrationTrackerCustomizer;

	private IApplicationManager applicationManager;

	private IRuntimeContextDefinitionManager runtimeContextManager;

	private ServiceTracker<ApplicationProvider, ApplicationProvider> applicationProviderTracker;

	@Reference(unbind = "unsetApplicationManager", cardinality = ReferenceCardinality.MANDATORY)
	public void setApplicationManager(final IApplicationManager applicationManager) {
		this.applicationManager = applicationManager;
	}

	public void unsetApplicationManager(final IApplicationManager applicationManager) {
		this.applicationManager = null;
	}

	@Reference(unbind = "unsetRuntimeContextManager", cardinality = ReferenceCardinality.MANDATORY)
	public void setRuntimeContextManager(final IRuntimeContextDefinitionManager runtimeContextManager) {
		this.runtimeContextManager = runtimeContextManager;
	}

	public void unsetRuntimeContextManager(final IRuntimeContextDefinitionManager runtimeContextManager) {
		this.runtimeContextManager = null;
	}

	/**
	 * Found by Declarative Services through the default method name, after both mandatory
	 * references are bound, so both managers are non-null when the customizer is created.
	 */
	public void activate(final ComponentContext ctx) {
		BundleContext bundleContext = ctx.getBundleContext();
		this.registrationTrackerCustomizer = new ApplicationRegistrationTracker(bundleContext, this.runtimeContextManager, this.applicationManager);
		
		/* in test mode the tracker is not opened */
		if ("true".equals(System.getProperty("test.mode"))) {
			return;
		}
		
		/* open the tracker */
		this.applicationProviderTracker = new ServiceTracker<ApplicationProvider, ApplicationProvider>(bundleContext, ApplicationProvider.class.getName(), this.registrationTrackerCustomizer);
		this.applicationProviderTracker.open();
	}
	
	public void deactivate() {
		// The null check covers the test-mode case, where no tracker was ever created. Closing
		// stops tracking, and the customizer is told about each provider it was tracking as that
		// provider is removed.
		if (null != this.applicationProviderTracker) {
			this.applicationProviderTracker.close();
		}
	}

}
