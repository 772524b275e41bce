/*
 * Holds what is needed to mount one application (its id, provider id, context path, mount points
 * and options) and builds these holders from OSGi service properties or from a flat configuration
 * map. The service-property parser first collects the sub keys announced by id properties. For
 * each sub key it reads the matching context path and comma-separated mount points, and it takes
 * the provider id from the component name, which every definition shares. MountHelper reads the
 * getters to create the context, then to register and mount the application.
 */
package de.tortavex.gyrex.server.application.automount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;

public class ApplicationDefinition {

	private final String contextPath;
	private final String[] mountpoints;
	private final String applicationId;
	/**
	 * Never null, because a null argument becomes an immutable empty map; both parsers pass null,
	 * so parsed definitions carry no options.
	 */
	private Map<String, String> options;
	private final String providerId;

	public ApplicationDefinition(final String applicationId,
			final String providerId,
			final String contextPath,
			final String mountPoint,
			final Map<String, String> options) {
		this.applicationId = applicationId;
		this.providerId = providerId;
		this.contextPath = contextPath;
		// Wraps the single mount point in a one-element array, so a null argument yields an array
		// holding null rather than a null array.
		this.mountpoints = new String[] { mountPoint };
		if (options != null) {
			this.options = options;
		} else {
			this.options = Collections.emptyMap();
		}
	}

	public ApplicationDefinition(final String applicationId,
			final String providerId,
			final String contextPath,
			final String[] mountPoints,
			final Map<String, String> options) {
		this.applicationId = applicationId;
		this.providerId = providerId;
		this.contextPath = contextPath;
		// The array is stored as given, without a copy, so later changes by the caller show
		// through getMountpoints.
		this.mountpoints = mountPoints;
		if (options != null) {
			this.options = options;
		} else {
			this.options = Collections.emptyMap();
		}
	}

	/**
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * @return the providerId
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @return the contextPath
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * @return the mountpoints
	 */
	public String[] getMountpoints() {
		return mountpoints;
	}

	/**
	 * @return the options
	 */
	public Map<String, String> getOptions() {
		return options;
	}

	/**
	 * Builds one definition per sub key; the empty sub key reads automount.application.id, while
	 * sub key web. reads automount.application.web.id, automount.application.web.context.path and
	 * automount.application.web.mountpoints.
	 */
	public static List<ApplicationDefinition> parseComponentProperties(final ServiceReference<ApplicationProvider> reference) {
		final List<String> subKeys = getApplicationSubKeys(reference);
		final List<ApplicationDefinition> definitions = new ArrayList<ApplicationDefinition>(subKeys.size());

		for (final String key : subKeys) {

			// Identical for every definition, since component.name carries no sub key prefix.
			final String providerId = (String) reference.getProperty(Constants.COMPONENT_NAME);
			final String applicationId = (String) reference.getProperty(Constants.AUTOMOUNT_APPLICATION + key + Constants.ID);
			final String contextPath = (String) reference.getProperty(Constants.AUTOMOUNT_APPLICATION + key + Constants.CONTEXT_PATH);
			final String mountpointsString = (String) reference.getProperty(Constants.AUTOMOUNT_APPLICATION + key + Constants.MOUNTPOINTS);
			// Only the mount points are required here; a missing id or context path passes through
			// as null.
			if (mountpointsString == null) {
				throw new IllegalArgumentException("missing " + Constants.AUTOMOUNT_APPLICATION + key + Constants.MOUNTPOINTS);
			}
			final String[] mountpoints = mountpointsString.split(",");

			definitions.add(new ApplicationDefinition(applicationId, providerId, contextPath, mountpoints, null));
		}

		return definitions;
	}

	/**
	 * Reads unprefixed keys, except the provider id, which sits under automount.component.name;
	 * each of the four values must be present, or a ConfigurationException names the missing key.
	 */
	public static ApplicationDefinition parseComponentProperties(final Map<String, String> properties) throws ConfigurationException {
		final String providerId = properties.get(Constants.AUTOMOUNT + "." + Constants.COMPONENT_NAME);
		if (providerId == null) {
			throw new ConfigurationException(Constants.AUTOMOUNT + "." + Constants.COMPONENT_NAME, "empty String is not allowed");
		}

		final String applicationId = properties.get(Constants.ID);
		if (applicationId == null) {
			throw new ConfigurationException(Constants.ID, "empty String is not allowed");
		}

		final String contextPath = properties.get(Constants.CONTEXT_PATH);
		if (contextPath == null) {
			throw new ConfigurationException(Constants.CONTEXT_PATH, "empty String is not allowed");
		}

		final String mountpointsString = properties.get(Constants.MOUNTPOINTS);
		if (mountpointsString == null) {
			throw new ConfigurationException(Constants.MOUNTPOINTS, "empty String is not allowed");
		}
		final String[] mountpoints = mountpointsString.split(",");

		return new ApplicationDefinition(applicationId, providerId, contextPath, mountpoints, null);
	}

	/**
	 * For automount.application.web.id the remainder is web.id, and the sub key web. keeps its
	 * dot; for automount.application.id the remainder id has no dot, so the sub key is empty.
	 */
	private static List<String> getApplicationSubKeys(final ServiceReference<ApplicationProvider> reference) {
		final List<String> subKeys = new LinkedList<String>();
		for (final String key : reference.getPropertyKeys()) {
			if (key.startsWith(Constants.AUTOMOUNT_APPLICATION) && key.endsWith("." + Constants.ID)) {
				String subKey = key.substring(Constants.AUTOMOUNT_APPLICATION.length());
				if (subKey.indexOf('.') == -1) {
					subKeys.add("");
				} else {
					subKey = subKey.substring(0, subKey.indexOf('.') + 1);
					subKeys.add(subKey);
				}
			}

		}
		return subKeys;
	}

}
