/*
 * Reacts to ApplicationProvider services appearing in an OSGi ServiceTracker. When a provider's
 * automount property is true, its service properties are parsed into application definitions. Each
 * definition is handed to a shared MountHelper together with the context definition manager and
 * application manager given at construction. A provider is returned for tracking only when every
 * definition mounted without an exception, so the service obtained in addingService is later
 * released in removedService.
 */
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
 * Tracks OSGi Components and automount the services
 */
public class ApplicationRegistrationTracker implements ServiceTrackerCustomizer<ApplicationProvider, ApplicationProvider> {

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationRegistrationTracker.class);

	/**
	 * MountHelper keeps no state, so one instance serves every tracked provider.
	 */
	private final MountHelper mountHelper = new MountHelper();

	/**
	 * just hold to hand over.
	 */
	private final BundleContext bundleContext;

	/**
	 * runtime context definition manager handed in by the constructor
	 */
	private IRuntimeContextDefinitionManager runtimecontextManager;

	private IApplicationManager applicationManager;

	public ApplicationRegistrationTracker(final BundleContext bcontext, final IRuntimeContextDefinitionManager contextDefinitionManager,
			final IApplicationManager applicationManager) {
		bundleContext = bcontext;
		runtimecontextManager = contextDefinitionManager;
		this.applicationManager = applicationManager;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	@Override
	public ApplicationProvider addingService(final ServiceReference<ApplicationProvider> reference) {
		// A provider without the property, or with it false, falls through to null and is not
		// tracked.
		if (reference.getProperty(Constants.AUTOMOUNT) != null) {
			// The property is a Boolean or, when the component declares it untyped, the String "true".
			if (Boolean.parseBoolean(reference.getProperty(Constants.AUTOMOUNT).toString())) {
				LOG.info("Found ApplicationProvider with automount active {}", reference.getProperty(Constants.COMPONENT_NAME));
				try {
					List<ApplicationDefinition> definitions = ApplicationDefinition.parseComponentProperties(reference);
					for (ApplicationDefinition definition : definitions) {
						mountHelper.mountApplications(runtimecontextManager, applicationManager, definition);
					}
					// The service object is fetched only after all definitions mounted; returning
					// it makes the tracker keep the reference and later call removedService.
					return bundleContext.getService(reference);
				} catch (final IllegalArgumentException e) {
					// Missing mount points found while parsing and registration failures reported
					// by MountHelper both arrive as IllegalArgumentException; they are logged and
					// the provider stays untracked.
					LOG.error("unnable to Mount Application " + reference.getProperty(Constants.COMPONENT_NAME), e);

				} catch (final MalformedURLException e) {
					LOG.error("unnable to Mount Application " + reference.getProperty(Constants.COMPONENT_NAME), e);
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
	 * java.lang.Object)
	 */
	@Override
	public void modifiedService(final ServiceReference<ApplicationProvider> reference, final ApplicationProvider service) {
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
	 * java.lang.Object)
	 */
	@Override
	public void removedService(final ServiceReference<ApplicationProvider> reference, final ApplicationProvider service) {
		// Balances the getService call in addingService and is reached only for references that
		// addingService returned a non-null service for.
		bundleContext.ungetService(reference);
	}

	/**
	 * @return the bundleContext
	 */
	public BundleContext getBundleContext() {
		return bundleContext;
	}

}
