/*
 * Offers DimApplication as an ApplicationProvider through declarative services; the base component
 * holds the configuration supplied by getExtensibleApplicationConfig and hands it to every
 * application it creates.
 */
package de.tortavex.gyrex.server.rest.application;

import de.tortavex.gyrex.server.rest.application.config.ApplicationConfig;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.Application;
import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.eclipse.gyrex.http.extensible.application.ExtensibleApplicationComponent;
import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;
import org.osgi.service.component.annotations.Component;

@Component(service = ApplicationProvider.class)
public class DimApplicationComponent extends ExtensibleApplicationComponent {

  /**
   * Each call builds a separate application, which takes its own working copy of the given
   * context, so the locals one application sets are not seen through another.
   */
  public Application createApplication(final String applicationId, final IRuntimeContext context) throws Exception {
    // Passes the configuration this component holds, built by getExtensibleApplicationConfig.
    return new DimApplication(applicationId, context, config);
  }

  @Override
  protected ExtensibleApplicationConfig getExtensibleApplicationConfig() {
    // Must stay an ApplicationConfig: DimApplication casts the configuration to it.
    return new ApplicationConfig();
  }
}
