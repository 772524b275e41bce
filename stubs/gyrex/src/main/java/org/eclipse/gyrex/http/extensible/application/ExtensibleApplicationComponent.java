// Stand-in for Gyrex (API): a DS component that provides an extensible application and holds its configuration.
package org.eclipse.gyrex.http.extensible.application;

import java.util.Map;

import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Modified;

public abstract class ExtensibleApplicationComponent extends ApplicationProvider {

	protected ExtensibleApplicationConfig config;

	protected abstract ExtensibleApplicationConfig getExtensibleApplicationConfig();

	/** Creates the configuration once and hands it the component's properties, which carry its Config Admin values. */
	@Activate
	@Modified
	public void activate(final BundleContext bundleContext, final Map<String, Object> properties) {
		if (config == null) {
			config = getExtensibleApplicationConfig();
			config.setBundle(bundleContext.getBundle());
		}
		config.updateConfig(properties);
	}
}
