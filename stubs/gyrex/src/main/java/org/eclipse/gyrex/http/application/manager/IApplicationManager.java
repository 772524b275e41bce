// Stand-in for Gyrex (API): registers applications and mounts them at URLs.
package org.eclipse.gyrex.http.application.manager;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.gyrex.context.IRuntimeContext;

public interface IApplicationManager {

	void register(String applicationId, String providerId, IRuntimeContext context, Map<String, String> properties) throws ApplicationRegistrationException;

	/** Unregisters the application and removes its mounts; IllegalArgumentException for an unknown id. */
	void unregister(String applicationId);

	boolean isRegistered(String applicationId);

	/** @return a new modifiable set of the URLs the application is mounted at */
	SortedSet<String> getMounts(String applicationId);

	void mount(String url, String applicationId) throws MountConflictException, MalformedURLException;

	void unmount(String url) throws MalformedURLException;

	Map<String, String> getProperties(String applicationId);

	void setProperties(String applicationId, Map<String, String> properties);

	void activate(String applicationId);

	/** Drops the live application; the next request creates it again. */
	void deactivate(String applicationId);
}
