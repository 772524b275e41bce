/*
 * Runs a Gyrex extensible HTTP application on its own working copy of the runtime context. Before
 * the parent initializes, it stores the bundle context and that working copy in the copy as local
 * values. Each request goes to the parent handler, and the thread context registry is disposed
 * afterwards, even when handling throws.
 */
package de.tortavex.gyrex.server.application;

import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.gyrex.context.IModifiableRuntimeContext;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.ApplicationException;
import org.eclipse.gyrex.http.extensible.application.ExtensibleApplication;
import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;
import org.osgi.framework.BundleContext;

public class DimApplication extends ExtensibleApplication {
	private ThreadContextRegistryService threadContextRegistry;

	protected DimApplication(final String applicationId, final IRuntimeContext context,
			final ExtensibleApplicationConfig configuration, final ThreadContextRegistryService threadContextRegistry) {
		// Passing a working copy means the setLocal calls in addInjectors change only this
		// application's context, and the cast in addInjectors relies on getContext returning this
		// copy.
		super(applicationId, context.createWorkingCopy(), configuration);
		this.threadContextRegistry = threadContextRegistry;
	}

	@Override
	protected void doInit() throws IllegalStateException, Exception {
		// Runs first so both values are already set when the parent's initialization runs.
		addInjectors();
		super.doInit();
	}

	@Override
	public void handleRequest(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ApplicationException {
		try {
			super.handleRequest(req, resp);
		} finally {
			// also when super.handleRequest throws
			threadContextRegistry.dispose();
		}
	}

	private void addInjectors() {
		final IModifiableRuntimeContext ctx = (IModifiableRuntimeContext) getContext();
		ctx.setLocal(BundleContext.class, configuration.getBundle().getBundleContext());
		ctx.setLocal(IRuntimeContext.class, ctx);
	}

}
