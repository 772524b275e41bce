// Stand-in for Gyrex (API): an HTTP application, created by an ApplicationProvider for one registration.
package org.eclipse.gyrex.http.application;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.gyrex.context.IRuntimeContext;

public abstract class Application {

	private final String id;
	private final IRuntimeContext context;

	protected Application(final String id, final IRuntimeContext context) {
		this.id = id;
		this.context = context;
	}

	public String getId() {
		return id;
	}

	public IRuntimeContext getContext() {
		return context;
	}

	/** Called once by the application manager before the first request. */
	public final void initialize() throws Exception {
		doInit();
	}

	protected void doInit() throws IllegalStateException, Exception {
	}

	/** Handles a request under one of the application's mounts; the path info is the part below the mount. */
	public abstract void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ApplicationException;
}
