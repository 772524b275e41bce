package de.tortavex.gyrex.server.application.automount;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.Path;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.definitions.ContextDefinition;
import org.eclipse.gyrex.context.definitions.IRuntimeContextDefinitionManager;
import org.eclipse.gyrex.context.registry.IRuntimeContextRegistry;
import org.eclipse.gyrex.http.application.manager.ApplicationRegistrationException;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.eclipse.gyrex.http.application.manager.MountConflictException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to register or unregister application. Is stateless!
 */
public class MountHelper {

	private static final Logger LOG = LoggerFactory.getLogger(MountHelper.class);

	/**
	 * Registers applications. If a application has been already registered, the old mount points are being removed and
	 * the new mount points are mounted. If no mount points are provided, a default mount point is build as following:
	 * "http:///applicationId". If a application is already registered, it will be deactivated and reactivated in case
	 * its parameters have been changed. For parametrized applications the configuration must match exactly the current
	 * configuration held in the application manager to prevent reactivation. (no subset!)
	 * @param contextManager
	 *            context definition manager, also used as context registry
	 * @param applicationManager
	 *            application manager to use
	 * @param defs
	 *            definition on how to mount the application
	 * @throws IllegalArgumentException
	 * @throws MalformedURLException
	 */
	public void mountApplications(final IRuntimeContextDefinitionManager contextManager, final IApplicationManager applicationManager,
			final ApplicationDefinition... defs) throws IllegalArgumentException, MalformedURLException {
		// Both managers are required. Without them the call only logs and does nothing.
		if (contextManager == null || applicationManager == null) {
			LOG.debug("No context manager or application is/are available");
			return;

		}
		LOG.debug("registering {} Applications", defs.length);
		// The context manager must also implement IRuntimeContextRegistry, otherwise this cast
		// throws ClassCastException.
		final IRuntimeContextRegistry registry = (IRuntimeContextRegistry) contextManager;
		for (final ApplicationDefinition appDef : defs) {
			LOG.debug("registering Application {}", appDef.getApplicationId());
			final Path path = new Path(appDef.getContextPath());
			ContextDefinition definition = contextManager.getDefinition(path);
			if (definition == null) {
				definition = new ContextDefinition(path);
				definition.setName(appDef.getContextPath());
				// A failed save is only logged, and mounting still goes ahead for this path.
				try {
					contextManager.saveDefinition(definition);
				} catch (final Exception e) {
					LOG.error("Could not create context for path " + appDef.getContextPath(), e);
				}
			}
			// wait briefly before looking up the context

			final ReentrantLock lock = new ReentrantLock();
			// Nothing signals this condition, so the await is a plain pause of up to 500 ms per
			// definition before the registry lookup. An interrupt ends the pause early and is not
			// rethrown.
			final Condition wait = lock.newCondition();
			lock.lock();
			try {
				wait.await(500, TimeUnit.MILLISECONDS);
			} catch (final InterruptedException e) {
				// move on
			}
			lock.unlock();

			mountApplication(applicationManager, appDef.getApplicationId(), appDef.getProviderId(), registry.get(path), appDef.getOptions(),
					appDef.getMountpoints(), registry);
			LOG.debug("Application {} mounted successfull", appDef.getApplicationId());
		}

	}

	/**
	 * Unmounts applications from application manager. In case there are already no mount defined for a application it
	 * does not fail.
	 * @param applicationManager
	 *            application manager object
	 * @param applicationIds
	 *            ids to deregister
	 */
	public void unmountApplications(final IApplicationManager applicationManager, final String... applicationIds) {

		if (applicationManager == null) {
			LOG.debug("Cannot unmount, because application manager is not available");
			return;
		}
		try {
			// The first failing id ends the loop, and later ids are not unregistered.
			for (final String appId : applicationIds) {
				applicationManager.unregister(appId);
				System.out.println("Unregistered application with id " + appId);

			}
		} catch (final IllegalArgumentException e) {
			LOG.error("Error unmounting applications, because of illegal argument", e);
		} catch (final Exception e) {
			LOG.error("Error unmounting applications, because of unknown cause", e);
		}
	}

	/**
	 * Registers the application if it is new, then makes its mounts match mountPoints or the
	 * default. For an already registered application it also swaps in config when that differs.
	 */
	public void mountApplication(final IApplicationManager applicationManager, final String applicationID, final String providerId,
			final IRuntimeContext iRuntimeContext, final Map<String, String> config, final String[] mountPoints,
			final IRuntimeContextRegistry registry) throws IllegalArgumentException, MalformedURLException {
		if (applicationManager != null) {
			LOG.info("Registering application {} with id {} and options {}", applicationID, providerId, config);

			boolean updateConfig = false;

			try {
				// A failed registration is logged and reported to the caller; no mounts are adjusted.
				if (!applicationManager.isRegistered(applicationID)) {
					applicationManager.register(applicationID, providerId, iRuntimeContext, config);
				} else {
					LOG.info("Application with id {} is already registered", applicationID);
					updateConfig = true;
				}

			} catch (final ApplicationRegistrationException e) {
				LOG.error("Error mounting application", e);
				throw new IllegalArgumentException("Error mounting application " + applicationID, e);
			}

			// clear old mount points. New ones get replaced in case new ones are to be mounted

			// to support default mount point here is a helper object as well
			final SortedSet<String> toUnmounts = applicationManager.getMounts(applicationID);
			List<String> toMount;
			if (mountPoints != null) {
				// Copied into an ArrayList because the list from Arrays.asList does not support
				// iterator.remove.
				toMount = new ArrayList<String>(Arrays.asList(mountPoints));
			} else {
				toMount = Collections.emptyList();
			}

			// clean up
			for (final Iterator<String> iterator = toMount.iterator(); iterator.hasNext();) {
				String mountPoint = iterator.next();
				if (mountPoint.contains("///") == true) {
					mountPoint = mountPoint.replace("///", "/");
				}
				// A mount point that is already present is kept, because it drops out of both the
				// unmount set and the mount list.
				if (toUnmounts.remove(mountPoint)) {
					// this mountpoint has been found with the same name and nothing has to be done
					iterator.remove();
				}
			}

			// so remove all mount points
			for (final String unmount : toUnmounts) {
				applicationManager.unmount(unmount);
			}

			// mount new ones
			if (mountPoints != null && mountPoints.length != 0) {
				for (final String mountPoint : toMount) {
					try {
						applicationManager.mount(mountPoint, applicationID);
					} catch (final MountConflictException e) {
						// A conflict is only logged, and the remaining mount points are still
						// tried.
						LOG.info("Application {} already mounted at {}", applicationID, mountPoint);

					}
				}

			} else {
				LOG.info("No mountpoint provided for application with id {}, so building the following default mountpoint {}", applicationID, "http:///"
						+ applicationID);
				try {
					applicationManager.mount("http:///" + applicationID, applicationID);
				} catch (final MountConflictException e) {
					LOG.info("Application {} already mounted at {}", applicationID, "http:///" + applicationID);
				}

			}

			// Config is compared only for applications that were already registered. New ones
			// received it in register.
			if (updateConfig == true) {
				final Map<String, String> properties = applicationManager.getProperties(applicationID);
				if (propertiesChanged(properties, config)) {
					// The application is deactivated, given the new properties, then activated
					// again, with a pause of up to 500 ms between each step.
					final ReentrantLock lock = new ReentrantLock();
					final Condition wait = lock.newCondition();
					applicationManager.deactivate(applicationID);

					lock.lock();
					try {
						wait.await(500, TimeUnit.MILLISECONDS);
					} catch (final InterruptedException e) {
						// move on
					}
					lock.unlock();

					applicationManager.setProperties(applicationID, config);

					lock.lock();
					try {
						wait.await(500, TimeUnit.MILLISECONDS);
					} catch (final InterruptedException e) {
						// move on
					}
					lock.unlock();
					applicationManager.activate(applicationID);
				}
			}
		} else {
			LOG.debug("No application manager available, cannot mount application");

		}

	}

	/**
	 * Returns true unless both maps hold exactly the same keys with equal values. For example,
	 * {a=1} against {a=1, b=2} differs by size, so a subset never counts as unchanged.
	 */
	private static boolean propertiesChanged(final Map<String, String> properties, final Map<String, String> config) {

		if (properties == config) {
			// same map! seems abit unlikely but let's be safe
			return false;
		}

		if (config == null && properties.isEmpty() == true) {
			// considered the same
			return false;
		}

		if (config == null || properties.size() != config.size()) {
			return true;
		}

		for (final Map.Entry<String, String> entry : config.entrySet()) {
			if (!properties.containsKey(entry.getKey()) || !properties.get(entry.getKey()).equals(entry.getValue())) {
				return true;
			}
		}

		return false;
	}

}
