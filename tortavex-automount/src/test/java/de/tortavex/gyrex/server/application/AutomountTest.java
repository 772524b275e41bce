/*
 * Tests the automount module against a real ContextManager and a spied ApplicationManager, so both
 * the resulting state and the calls made can be checked. It covers AutomountComponent mounting
 * from a flat configuration map and unmounting on deactivate, ApplicationRegistrationTracker
 * mounting every sub key of a provider, MountHelper's rules for remounting, and
 * AutomountTrackerComponent opening its tracker only outside test mode.
 */
package de.tortavex.gyrex.server.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.tortavex.gyrex.server.application.automount.ApplicationRegistrationTracker;
import de.tortavex.gyrex.server.application.automount.MountHelper;
import de.tortavex.gyrex.server.application.internal.AutomountComponent;
import de.tortavex.gyrex.server.application.internal.AutomountTrackerComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Path;
import org.eclipse.gyrex.context.internal.ContextManager;
import org.eclipse.gyrex.http.application.manager.IApplicationManager;
import org.eclipse.gyrex.http.application.provider.ApplicationProvider;
import org.eclipse.gyrex.http.internal.ApplicationManager;
import org.junit.After;
import org.junit.Test;
import org.mockito.InOrder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

public class AutomountTest {

	private final ContextManager contextManager = new ContextManager();
	/**
	 * The spy keeps the real behaviour but records calls, which the never() and inOrder checks
	 * rely on.
	 */
	private final IApplicationManager applicationManager = spy(new ApplicationManager(null));

	@After
	public void tearDown() {
		// test.mode is a JVM-wide system property, so it is cleared after each test to keep it
		// from leaking into the next.
		System.clearProperty("test.mode");
	}

	private AutomountComponent component() {
		final AutomountComponent component = new AutomountComponent();
		component.setApplicationManager(applicationManager);
		component.setRuntimeContextManager(contextManager);
		return component;
	}

	/**
	 * Flat keys as read by ApplicationDefinition.parseComponentProperties(Map); mountpoints is
	 * comma separated and not trimmed, so it must hold no spaces.
	 */
	private static Map<String, String> configuration(final String mountpoints) {
		final Map<String, String> properties = new HashMap<>();
		properties.put("automount.component.name", "provider");
		properties.put("id", "rest");
		properties.put("context.path", "/");
		properties.put("mountpoints", mountpoints);
		return properties;
	}

	@Test
	public void configurationMountsRemountsAndUnmounts() throws Exception {
		final AutomountComponent component = component();
		component.activate(configuration("http:///rest,http:///old"));
		assertTrue(applicationManager.isRegistered("rest"));
		assertNotNull(contextManager.get(new Path("/")));
		// Two comma separated mountpoints give two mounts, each reported with a single slash after
		// the scheme.
		assertEquals(Set.of("http:/rest", "http:/old"), applicationManager.getMounts("rest"));

		// Activating again with changed mountpoints replaces http:/old by http:/new, and
		// http:/rest, present in both, is expected to stay mounted throughout.
		component.activate(configuration("http:///rest,http:///new"));
		assertEquals(Set.of("http:/rest", "http:/new"), applicationManager.getMounts("rest"));
		verify(applicationManager, never()).unmount("http:/rest");

		// Deactivate removes both the registration and every mount.
		component.deactivate();
		assertFalse(applicationManager.isRegistered("rest"));
		assertTrue(applicationManager.getMounts("rest").isEmpty());
	}

	@Test
	public void configurationMissingAKeyIsRefused() throws Exception {
		// Each round drops one key from a fresh configuration and expects a ConfigurationException
		// naming that key.
		for (final String key : new String[] { "automount.component.name", "id", "context.path", "mountpoints" }) {
			final Map<String, String> properties = configuration("http:///rest");
			properties.remove(key);
			try {
				component().activate(properties);
				fail(key);
			} catch (final ConfigurationException e) {
				assertEquals(key, e.getProperty());
			}
		}
		// No round may leave a partial registration behind.
		assertFalse(applicationManager.isRegistered("rest"));
	}

	@SuppressWarnings("unchecked")
	private static ServiceReference<ApplicationProvider> provider(final Map<String, Object> properties) {
		final ServiceReference<ApplicationProvider> reference = mock(ServiceReference.class);
		// Keys are copied when the mock is made while values are read from the map on each call,
		// so each addingService gets a fresh reference.
		when(reference.getPropertyKeys()).thenReturn(properties.keySet().toArray(new String[0]));
		when(reference.getProperty(anyString())).thenAnswer(i -> properties.get(i.getArgument(0)));
		return reference;
	}

	@Test
	public void trackerMountsEachSubKeyOfAutomountProviders() throws Exception {
		final Map<String, Object> properties = new HashMap<>();
		properties.put("component.name", "provider");
		// The bare keys give sub key "" and the shop keys give sub key "shop.", so one provider
		// yields two definitions.
		properties.put("automount.application.id", "main");
		properties.put("automount.application.context.path", "/");
		properties.put("automount.application.mountpoints", "http:///main");
		properties.put("automount.application.shop.id", "shop");
		properties.put("automount.application.shop.context.path", "/shop");
		properties.put("automount.application.shop.mountpoints", "http:///shop");
		// The mock BundleContext answers null from getService, so even a successful addingService
		// returns null here and success is checked through the managers.
		final ApplicationRegistrationTracker tracker = new ApplicationRegistrationTracker(mock(BundleContext.class), contextManager, applicationManager);

		assertNull(tracker.addingService(provider(properties)));
		assertFalse(applicationManager.isRegistered("main"));

		properties.put("automount", Boolean.TRUE);
		tracker.addingService(provider(properties));
		assertEquals(Set.of("http:/main"), applicationManager.getMounts("main"));
		assertEquals(Set.of("http:/shop"), applicationManager.getMounts("shop"));
		assertNotNull(contextManager.get(new Path("/shop")));
		// The provider id comes from component.name and the options are empty, since tracker
		// definitions never carry options.
		verify(applicationManager).register("shop", "provider", contextManager.get(new Path("/shop")), Map.of());

		properties.put("automount", "true");
		properties.put("automount.application.id", "untyped");
		tracker.addingService(provider(properties));
		assertTrue("an untyped automount property", applicationManager.isRegistered("untyped"));
	}

	@Test
	public void mountHelperMountsTheDefaultAndAppliesChangedProperties() throws Exception {
		final MountHelper helper = new MountHelper();
		// With only id, provider and managers given, the test expects a mount at http:/app.
		helper.mountApplication(applicationManager, "app", "provider", null, null, null, contextManager);
		assertEquals(Set.of("http:/app"), applicationManager.getMounts("app"));

		// Unchanged options and mountpoint must not cause a deactivate.
		helper.mountApplication(applicationManager, "app", "provider", null, Map.of(), new String[] { "http:///app" }, contextManager);
		verify(applicationManager, never()).deactivate("app");

		// Changed options are applied by deactivating, setting the properties and activating
		// again, in that order, and the mount is kept.
		helper.mountApplication(applicationManager, "app", "provider", null, Map.of("a", "1"), new String[] { "http:///app" }, contextManager);
		final InOrder order = inOrder(applicationManager);
		order.verify(applicationManager).deactivate("app");
		order.verify(applicationManager).setProperties("app", Map.of("a", "1"));
		order.verify(applicationManager).activate("app");
		assertEquals(Map.of("a", "1"), applicationManager.getProperties("app"));
		assertEquals(Set.of("http:/app"), applicationManager.getMounts("app"));

		// Null options are expected to reset the stored properties to an empty map.
		helper.mountApplication(applicationManager, "app", "provider", null, null, new String[] { "http:///app" }, contextManager);
		assertEquals("no options replace the stored ones", Map.of(), applicationManager.getProperties("app"));

		helper.unmountApplications(applicationManager, "app");
		assertFalse(applicationManager.isRegistered("app"));
	}

	@Test
	public void trackerIsOpenedOutsideTestModeOnly() throws Exception {
		final BundleContext bundleContext = mock(BundleContext.class);
		final ComponentContext context = mock(ComponentContext.class);
		when(context.getBundleContext()).thenReturn(bundleContext);
		final AutomountTrackerComponent component = new AutomountTrackerComponent();
		component.setApplicationManager(applicationManager);
		component.setRuntimeContextManager(contextManager);

		System.setProperty("test.mode", "true");
		component.activate(context);
		verify(bundleContext, never()).addServiceListener(any(ServiceListener.class), anyString());

		// Only the exact String "true" counts as test mode; "TRUE" opens the tracker, so the check
		// is case sensitive.
		System.setProperty("test.mode", "TRUE");
		component.activate(context);
		// Without a count, verify expects exactly one call, which also confirms the first activate
		// added no listener.
		verify(bundleContext).addServiceListener(any(ServiceListener.class), anyString());
	}
}
