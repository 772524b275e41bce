// Stand-in for Gyrex (runtime): the application manager, and the servlet that hands each request
// under a mount to the application mounted there.
package org.eclipse.gyrex.http.internal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.Application;
import org.eclipse.gyrex.http.application.ApplicationException;
import org.eclipse.gyrex.http.application.manager.ApplicationRegistrationException;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.eclipse.gyrex.http.application.manager.MountConflictException;
import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ApplicationManager extends HttpServlet implements IApplicationManager {

	private static final long serialVersionUID = 1L;

	private static class Registration {
		final String providerId;
		final IRuntimeContext context;
		Map<String, String> properties;
		boolean active = true;
		Application application;

		Registration(final String providerId, final IRuntimeContext context) {
			this.providerId = providerId;
			this.context = context;
		}
	}

	/** A mount, with the host and path prefix that requests are matched against, parsed once. */
	private record Mount(String applicationId, String host, String prefix) {
	}

	private final transient BundleContext bundleContext;
	private final Map<String, Registration> registrations = new HashMap<>();
	/** mount URL in external form to its mount */
	private final Map<String, Mount> mounts = new TreeMap<>();

	public ApplicationManager(final BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	private Registration registration(final String applicationId) {
		final Registration registration = registrations.get(applicationId);
		if (registration == null) {
			throw new IllegalArgumentException("application not registered: " + applicationId);
		}
		return registration;
	}

	@Override
	public synchronized void register(final String applicationId, final String providerId, final IRuntimeContext context, final Map<String, String> properties)
			throws ApplicationRegistrationException {
		if (registrations.containsKey(applicationId)) {
			throw new ApplicationRegistrationException(applicationId);
		}
		registrations.put(applicationId, new Registration(providerId, context));
		setProperties(applicationId, properties);
	}

	@Override
	public synchronized void unregister(final String applicationId) {
		registration(applicationId);
		registrations.remove(applicationId);
		mounts.values().removeIf(mount -> mount.applicationId().equals(applicationId));
	}

	@Override
	public synchronized boolean isRegistered(final String applicationId) {
		return registrations.containsKey(applicationId);
	}

	@Override
	public synchronized SortedSet<String> getMounts(final String applicationId) {
		final SortedSet<String> result = new TreeSet<>();
		mounts.forEach((url, mount) -> {
			if (mount.applicationId().equals(applicationId)) {
				result.add(url);
			}
		});
		return result;
	}

	@Override
	public synchronized void mount(final String url, final String applicationId) throws MountConflictException, MalformedURLException {
		final URL parsed = new URL(url);
		final String key = parsed.toExternalForm();
		registration(applicationId);
		final Mount holder = mounts.putIfAbsent(key, new Mount(applicationId, parsed.getHost(), parsed.getPath().replaceAll("/+$", "")));
		if (holder != null && !holder.applicationId().equals(applicationId)) {
			throw new MountConflictException(key);
		}
	}

	@Override
	public synchronized void unmount(final String url) throws MalformedURLException {
		mounts.remove(new URL(url).toExternalForm());
	}

	@Override
	public synchronized Map<String, String> getProperties(final String applicationId) {
		return new HashMap<>(registration(applicationId).properties);
	}

	@Override
	public synchronized void setProperties(final String applicationId, final Map<String, String> properties) {
		registration(applicationId).properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
	}

	@Override
	public synchronized void activate(final String applicationId) {
		registration(applicationId).active = true;
	}

	@Override
	public synchronized void deactivate(final String applicationId) {
		final Registration registration = registration(applicationId);
		registration.active = false;
		registration.application = null;
	}

	/**
	 * Overriding service rather than doGet sends every HTTP method into the mount lookup, unlike
	 * HttpServlet's own service, which dispatches by method and answers with an error for methods
	 * it has no handler for.
	 */
	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		final String path = request.getRequestURI();
		String mountPath = null;
		Application application;
		synchronized (this) {
			String applicationId = null;
			for (final Mount mount : mounts.values()) {
				final String host = mount.host();
				final String prefix = mount.prefix();
				if ((host == null || host.isEmpty() || host.equalsIgnoreCase(request.getServerName())) && (path.equals(prefix) || path.startsWith(prefix + "/"))
						&& (mountPath == null || prefix.length() > mountPath.length())) {
					mountPath = prefix;
					applicationId = mount.applicationId();
				}
			}
			if (applicationId == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			final Registration registration = registrations.get(applicationId);
			if (!registration.active) {
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			if (registration.application == null) {
				registration.application = createApplication(applicationId, registration);
			}
			application = registration.application;
		}
		final String servletPath = mountPath;
		try {
			application.handleRequest(new HttpServletRequestWrapper(request) {
				@Override
				public String getServletPath() {
					return servletPath;
				}

				@Override
				public String getPathInfo() {
					return path.substring(servletPath.length());
				}
			}, response);
		} catch (final ApplicationException e) {
			throw new ServletException(e);
		}
	}

	/** Creates the application through the provider whose component.name is the registration's provider id, and initialises it. */
	private Application createApplication(final String applicationId, final Registration registration) throws ServletException {
		try {
			final ServiceReference<ApplicationProvider> provider = bundleContext
					.getServiceReferences(ApplicationProvider.class, "(component.name=" + registration.providerId + ")").iterator().next();
			final Application application = bundleContext.getService(provider).createApplication(applicationId, registration.context);
			application.initialize();
			return application;
		} catch (final Exception e) {
			throw new ServletException("cannot create application " + applicationId, e);
		}
	}
}
