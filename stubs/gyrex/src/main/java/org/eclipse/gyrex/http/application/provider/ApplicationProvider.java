// Stand-in for Gyrex (API): a service that creates applications; its component.name is the provider id.
package org.eclipse.gyrex.http.application.provider;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.Application;

public abstract class ApplicationProvider {

	public abstract Application createApplication(String applicationId, IRuntimeContext context) throws Exception;
}
