/*
 * Mounts an application described by a required component configuration and unmounts it again when
 * the component goes away. On activation and on every configuration change, the properties are
 * parsed into an ApplicationDefinition, which is kept in a field. That definition is then passed
 * to MountHelper together with the two injected Gyrex managers. Deactivation reads the stored
 * definition's application id to unmount, so it depends on activate having stored it first.
 */
package de.tortavex.gyrex.server.application.internal;

import de.tortavex.gyrex.server.application.automount.ApplicationDefinition;
import de.tortavex.gyrex.server.application.automount.MountHelper;

import java.net.MalformedURLException;
import java.util.Map;

import org.eclipse.gyrex.context.definitions.IRuntimeContextDefinitionManager;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

/**
 * Component that reads the configuration and hands it over to the
 * {@link MountHelper}.
 */
@Component(configurationPolicy = ConfigurationPolicy.REQUIRE, name = "application.automount", immediate=true)
public class AutomountComponent {

	/**
	 * A single helper per component instance, shared by mounting in activate and unmounting in
	 * deactivate.
	 */
	private final MountHelper mountHelper = new MountHelper();
	private IApplicationManager applicationManager;
	private IRuntimeContextDefinitionManager runtimeContextManager;

	/**
	 * stores the definition from the component properties that are currently in
	 * effect
	 */
	private ApplicationDefinition definition;

	/**
	 * Because the reference is mandatory, the component is only activated once this manager is
	 * bound, so activate never sees it as null.
	 */
	@Reference(unbind = "unsetApplicationManager", cardinality = ReferenceCardinality.MANDATORY)
	public void setApplicationManager(final IApplicationManager applicationManager) {
		this.applicationManager = applicationManager;
	}

	public void unsetApplicationManager(final IApplicationManager applicationManager) {
		this.applicationManager = null;
	}

	@Reference(unbind = "unsetRuntimeContextManager", cardinality = ReferenceCardinality.MANDATORY)
	public void setRuntimeContextManager(final IRuntimeContextDefinitionManager runtimeContextManager) {
		this.runtimeContextManager = runtimeContextManager;
	}

	public void unsetRuntimeContextManager(final IRuntimeContextDefinitionManager runtimeContextManager) {
		this.runtimeContextManager = null;
	}
	
	/**
	 * The same method also handles configuration updates: each change re-parses the properties,
	 * replaces the stored definition and mounts again with the new values.
	 */
	@Activate
	@Modified
	public void activate(final Map<String, String> properties) throws ConfigurationException {
		// A ConfigurationException from parsing propagates directly, and no mount is attempted.
		this.definition = ApplicationDefinition.parseComponentProperties(properties);
		try {
			this.mountHelper.mountApplications(this.runtimeContextManager, this.applicationManager, this.definition);
		} catch (IllegalArgumentException | MalformedURLException e) {
			// Both mount failures are rethrown as ConfigurationException with the original as
			// cause; the newly parsed definition has already replaced the previous one at this
			// point.
			throw new ConfigurationException("any property you gave", "something went wrong while mounting the application", e);
		}
	}
	
	/**
	 * Declarative Services calls this before unbinding mandatory references, so the application
	 * manager is still set here; only the most recently stored definition's id is unmounted.
	 */
	@Deactivate
	public void deactivate() {
		/* unmount, when the components config is deleted or when the
		 * component is being shut down during editing or deletion of the config
		 */
		this.mountHelper.unmountApplications(this.applicationManager, definition.getApplicationId());
	}
	
}
