package de.tortavex.gyrex.server.application.internal;

import de.tortavex.gyrex.server.application.automount.ApplicationRegistrationTracker;

import org.eclipse.gyrex.context.definitions.IRuntimeContextDefinitionManager;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Declarative services component. It keeps the bound managers in an ApplicationRegistrationTracker
 * and opens a ServiceTracker on all ApplicationProvider services.
 */
@Component
public class AutomountTrackerComponent {
	
	private ApplicationRegistrationTracker registrationTrackerCustomizer;
	private IApplicationManager applicationManager;
	private IRuntimeContextDefinitionManager runtimeContextManager;
	private ServiceTracker<ApplicationProvider, ApplicationProvider> applicationProviderTracker;
	
	
	/**
	 * Bind method for DS
	 * @param applicationManager
	 * 			the manager to inject
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, unbind = "unsetApplicationManager")
	public void setApplicationManager(final IApplicationManager applicationManager){
		this.applicationManager = applicationManager;
		updateTracker();
	}
	
	/**
	 * Unbind method for DS
	 * @param applicationManager
	 * 			the manager to remove
	 */
	public void unsetApplicationManager(final IApplicationManager applicationManager){
		// Clears the field without comparing it to the passed instance.
		this.applicationManager = null;
		updateTracker();
	}
	
	
	/**
	 * Bind method for DS
	 * @param runtimeContextManager
	 * 			the manager to set
	 */
	@Reference(policy = ReferencePolicy.DYNAMIC, unbind = "unsetRuntimeContextManager")
	public void setRuntimeContextManager(final IRuntimeContextDefinitionManager runtimeContextManager){
		this.runtimeContextManager = runtimeContextManager;
		updateTracker();
	}
	
	/**
	 * Unbind method for DS
	 * @param runtimeContextManager
	 * 			the manager to remove
	 */
	public void unsetRuntimeContextManager(final IRuntimeContextDefinitionManager runtimeContextManager){
		this.runtimeContextManager = null;
		updateTracker();
	}
	
	
	/**
	 * Activate method for DS
	 * @param ctx
	 * 			the context
	 */
	public void activate(final ComponentContext ctx){
		BundleContext bundleContext = ctx.getBundleContext();
		
		registrationTrackerCustomizer = new ApplicationRegistrationTracker(bundleContext);
		// Binds can arrive before activate, when updateTracker has nothing to update. This call
		// pushes the stored managers so they are in place before open calls addingService for
		// existing providers.
		updateTracker();
		//In test mode the service tracker is not opened
		if(("true").equals(System.getProperty("test.mode"))) return;
		
		// Tracks every ApplicationProvider. The customizer itself skips providers without
		// automount.
		applicationProviderTracker = new ServiceTracker<>(bundleContext, ApplicationProvider.class.getName(), registrationTrackerCustomizer);
		applicationProviderTracker.open();
	}
	
	/**
	 * Deactivate for DS
	 */
	public void deactivate() {
		// Null when activated in test mode or never activated.
		if (applicationProviderTracker != null)
			applicationProviderTracker.close();
	}
	
	/**
	 * Updates the trackers embedded services
	 */
	private void updateTracker(){
		if(registrationTrackerCustomizer==null) return;
		// Locking on the customizer keeps concurrent bind and unbind calls from leaving the two
		// managers half replaced.
		synchronized (registrationTrackerCustomizer) {
			registrationTrackerCustomizer.setApplicationManager(applicationManager);
			registrationTrackerCustomizer.setRuntimeContextManager(runtimeContextManager);				
		}
	}
}
