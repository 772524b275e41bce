package de.tortavex.gyrex.server.application.automount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.osgi.framework.ServiceReference;

/**
 * Describes one application to mount: its id, provider id, context path, mountpoints and options.
 */
public class ApplicationDefinition {

	private final String contextPath;
	private final String[] mountpoints;
	private final String applicationId;
	private Map<String, String> options;
	
	
	private final String providerId;

	public ApplicationDefinition(final String applicationId, final String providerId, final String contextPath, final String mountPoint, final Map<String, String> options) {
		this.applicationId = applicationId;
		this.providerId = providerId;
		this.contextPath = contextPath;
		// A single mount point is wrapped in a one-element array, so getMountpoints behaves the
		// same for both constructors.
		this.mountpoints = new String[] { mountPoint };
		if(options!=null) {
			this.options = options;
		} else {
			// Null options become the shared immutable empty map. getOptions never returns null,
			// but its result may reject writes.
			this.options = Collections.emptyMap();
		}
	}

	
	
	/**
	 * @param applicationId
	 * 			the id of this application
	 * @param contextPath
	 * 			the context path the application should be mounted at
	 * @param mountPoints
	 * 			the mountpoints the application should listen in
	 * @param options
	 * 			options for the applications
	 */
	public ApplicationDefinition(final String applicationId, final String providerId, final String contextPath, final String[] mountPoints, final Map<String, String> options) {
		this.applicationId = applicationId;
		this.providerId = providerId;
		this.contextPath = contextPath;
		this.mountpoints = mountPoints;
		if(options!=null) {
			this.options = options;
		} else {
			this.options = Collections.emptyMap();
		}
	}

	
	public String getApplicationId() {
		return applicationId;
	}
	
	public String getProviderId() {
		return providerId;
	}
	
	
	public String getContextPath() {
		return contextPath;
	}

	public String[] getMountpoints() {
		// Returns the stored array itself, so a caller's changes to it show up in this definition.
		return mountpoints;
	}
	
	public Map<String, String> getOptions() {
		return options;
	}
	
	
	public static List<ApplicationDefinition> parseComponentProperties(final ServiceReference<ApplicationProvider> reference) {
		 List<String> subKeys = getApplicationSubKeys(reference);
		 List<ApplicationDefinition> definitions = new ArrayList<ApplicationDefinition>(subKeys.size());
		 for (String key : subKeys) {
			 // Every definition built from one reference gets the same provider id, taken from
			 // component.name.
			 String providerId = (String) reference.getProperty("component.name");
			 
			 // Each sub key is empty or ends with a dot. "foo." reads automount.application.foo.id
			 // and "" reads automount.application.id.
			 String applicationId = (String) reference.getProperty("automount.application."+key+"id");
			 String contextPath = (String) reference.getProperty("automount.application."+key+"context.path");
			 String mountpointsString = (String) reference.getProperty("automount.application."+key+"mountpoints");
			 // A missing mountpoints property is refused. Entries are not trimmed: "/a, /b" yields
			 // "/a" and " /b".
			 if (mountpointsString == null) {
				 throw new IllegalArgumentException("missing automount.application."+key+"mountpoints");
			 }
			 String[] mountpoints = mountpointsString.split(",");
			 definitions.add(new ApplicationDefinition(applicationId,providerId,contextPath,mountpoints,null));
			 
		}
		return definitions;
	}
	
	/**
	 * Collects the sub key prefix (empty or ending with a dot) of every
	 * application id property found on the reference.
	 * @param reference
	 * 			the service reference to inspect
	 * @return
	 * 			one sub key per application definition
	 */
	private static List<String> getApplicationSubKeys(final ServiceReference<ApplicationProvider> reference) {
		List<String> subKeys = new LinkedList<String>();
		for (String key : reference.getPropertyKeys()) {
			if (key.startsWith("automount.application.")&&key.endsWith(".id")){
				// For example, "automount.application.foo.id" leaves "foo.id", giving sub key
				// "foo.", and "automount.application.id" leaves "id", giving "".
				String cutKey = key.substring("automount.application.".length());
				if(cutKey.indexOf('.')==-1)
					subKeys.add("");
				else{
					cutKey = cutKey.substring(0,cutKey.indexOf('.')+1);
					subKeys.add(cutKey);
				}
				 
			}
		}
		return subKeys;
	}
	
	
	

	
	
}
