// Stand-in for Gyrex (API): an application that hands its requests to extension servlets.
package org.eclipse.gyrex.http.extensible.application;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.Application;
import org.eclipse.gyrex.http.application.ApplicationException;
import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class ExtensibleApplication extends Application {

	/** Service property of an extension servlet: the id of the application it extends. */
	public static final String APPLICATION_ID = "application.id";
	/** Service property of an extension servlet: the path below the mount that it serves. */
	public static final String ALIAS = "alias";

	protected final ExtensibleApplicationConfig configuration;

	public ExtensibleApplication(final String applicationId, final IRuntimeContext context, final ExtensibleApplicationConfig configuration) {
		super(applicationId, context);
		this.configuration = configuration;
	}

	/** Checks security, then hands the request to the servlet whose alias is the longest match; 404 when none matches. */
	@Override
	public void handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ApplicationException {
		if (!handleSecurity(request, response)) {
			return;
		}
		final String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		final BundleContext bundleContext = configuration.getBundle().getBundleContext();
		ServiceReference<Servlet> match = null;
		int matchLength = -1;
		try {
			for (final ServiceReference<Servlet> reference : bundleContext.getServiceReferences(Servlet.class, "(" + APPLICATION_ID + "=" + getId() + ")")) {
				final String alias = String.valueOf(reference.getProperty(ALIAS)).replaceAll("/+$", "");
				if ((path.equals(alias) || path.startsWith(alias + "/")) && alias.length() > matchLength) {
					match = reference;
					matchLength = alias.length();
				}
			}
		} catch (final InvalidSyntaxException e) {
			throw new ApplicationException(e);
		}
		if (match == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			bundleContext.getService(match).service(request, response);
		} catch (final ServletException e) {
			throw new ApplicationException(e);
		} finally {
			bundleContext.ungetService(match);
		}
	}

	/** @return whether the request may go on; allows every request */
	protected boolean handleSecurity(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		return true;
	}
}
