package de.tortavex.gyrex.server.application.automount;

import java.net.MalformedURLException;
import java.util.List;

import org.eclipse.gyrex.context.definitions.IRuntimeContextDefinitionManager;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounts the applications described by an ApplicationProvider's automount properties when the
 * provider service appears. Changes of the provider are ignored, and its removal only releases the
 * service.
 */
public class ApplicationRegistrationTracker implements ServiceTrackerCustomizer<ApplicationProvider, ApplicationProvider> {
	
	private static final Logger LOG = LoggerFactory.getLogger(ApplicationRegistrationTracker.class);

	private static final String AUTOMOUNT = "automount";
	
	private final MountHelper mountHelper;
	

	private  final BundleContext bundleContext;
	private IRuntimeContextDefinitionManager runtimecontextManager;
	private IApplicationManager applicationManager;

	public ApplicationRegistrationTracker(final BundleContext bundleContext) {
		mountHelper = new MountHelper();
		this.bundleContext = bundleContext;
	}
	
	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	@Override
	public ApplicationProvider addingService(final ServiceReference<ApplicationProvider> reference) {
		//Add only if property is set
		if(reference.getProperty(AUTOMOUNT)!=null&&Boolean.parseBoolean(reference.getProperty(AUTOMOUNT).toString())){
			// Reached when the automount property is a Boolean true or the String "true".
			LOG.info("Found ApplicationProvider with automount active {}",reference.getProperty("component.name"));
			// The first failing definition stops the loop. Definitions mounted before it stay
			// mounted while the provider is not tracked.
			try {
				List<ApplicationDefinition> definitions = ApplicationDefinition.parseComponentProperties(reference);
				for (ApplicationDefinition definition : definitions) {
					// Either manager may still be null if the owning component has not bound it
					// yet. Both are passed on unchecked.
					mountHelper.mountApplications(getRuntimecontextManager(), getApplicationManager(), definition);	
				}
				// Returning the service object makes the ServiceTracker track this reference.
				return bundleContext.getService(reference);
			} catch (IllegalArgumentException e) {
				LOG.error("unnable to Mount Application "+reference.getProperty("component.name"), e);
			} catch (MalformedURLException e) {
				LOG.error("unnable to Mount Application "+reference.getProperty("component.name"), e);
			}
		}
		// Returning null tells the ServiceTracker not to track this reference, so modifiedService
		// and removedService are never called for it.
		return null;
	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	@Override
	public void modifiedService(final ServiceReference<ApplicationProvider> reference, final ApplicationProvider service) {
		// at this time this is not of interest

	}

	/**
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	@Override
	public void removedService(final ServiceReference<ApplicationProvider> reference, final ApplicationProvider service) {
		// releases the service got in addingService; the mounts are left as they are
		bundleContext.ungetService(reference);
	}

	/**
	 * @return
	 * 		the runtimecontextManager
	 */
	public IRuntimeContextDefinitionManager getRuntimecontextManager() {
		return runtimecontextManager;
	}

	/**
	 * @param runtimecontextManager
	 * 		the runtimecontextManager to set
	 */
	public void setRuntimeContextManager(final IRuntimeContextDefinitionManager runtimecontextManager) {
		this.runtimecontextManager = runtimecontextManager;
	}

	/**
	 * @return
	 * 		the applicationManager
	 */
	public IApplicationManager getApplicationManager() {
		return applicationManager;
	}

	/**
	 * @param applicationManager
	 * 		the applicationManager to set
	 */
	public void setApplicationManager(final IApplicationManager applicationManager) {
		this.applicationManager = applicationManager;
	}
	
	/**
	 * @return the bundleContext
	 */
	public BundleContext getBundleContext() {
		return bundleContext;
	}


}
