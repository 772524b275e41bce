// Stand-in for Gyrex (runtime): registers the context manager and the application manager, which
// Felix HTTP's whiteboard serves at every path.
package org.eclipse.gyrex.http.internal;

import java.util.Hashtable;

import javax.servlet.Servlet;

import org.eclipse.gyrex.context.definitions.IRuntimeContextDefinitionManager;
import org.eclipse.gyrex.context.internal.ContextManager;
import org.eclipse.gyrex.context.registry.IRuntimeContextRegistry;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(final BundleContext context) {
		context.registerService(new String[] { IRuntimeContextDefinitionManager.class.getName(), IRuntimeContextRegistry.class.getName() }, new ContextManager(), null);
		final Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("osgi.http.whiteboard.servlet.pattern", "/*");
		context.registerService(new String[] { IApplicationManager.class.getName(), Servlet.class.getName() }, new ApplicationManager(context), properties);
	}

	/**
	 * Empty, since the OSGi framework unregisters every service a bundle registered when that
	 * bundle stops.
	 */
	@Override
	public void stop(final BundleContext context) {
	}
}
