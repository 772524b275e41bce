/*
 * Checks two runtime paths against mocked OSGi objects. One builds an application through
 * DimApplicationComponent, hands requests to a Servlet found by service lookup, and expects the
 * thread context to be disposed after each request, a failing one included. The other activates
 * AutomountTrackerComponent, captures its service listener and feeds it provider events.
 */
package de.tortavex.gyrex.server.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.tortavex.gyrex.server.application.internal.AutomountTrackerComponent;
import de.tortavex.gyrex.server.application.internal.ThreadContextRegistryComponent;
import de.tortavex.server.common.context.ThreadContext;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.internal.ContextManager;
import org.eclipse.gyrex.context.internal.RuntimeContext;
import org.eclipse.gyrex.http.application.Application;
import org.eclipse.gyrex.http.internal.ApplicationManager;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class ApplicationTest {

	@SuppressWarnings("unchecked")
	@Test
	public void requestIsHandedOnThenTheThreadContextIsDisposed() throws Exception {
		final BundleContext bundleContext = mock(BundleContext.class);
		final Bundle bundle = mock(Bundle.class);
		when(bundleContext.getBundle()).thenReturn(bundle);
		// Each mock hands back the other, so whichever route the code takes to the bundle context,
		// it reaches the one instance checked after initialize.
		when(bundle.getBundleContext()).thenReturn(bundleContext);
		final ServiceReference<Servlet> reference = mock(ServiceReference.class);
		when(reference.getProperty("alias")).thenReturn("/");
		// Only this class and filter are stubbed, and the id in the filter matches the "app" given
		// to createApplication; any other lookup gets an empty collection from the mock.
		when(bundleContext.getServiceReferences(Servlet.class, "(application.id=app)")).thenReturn(Collections.singletonList(reference));
		final Servlet extension = mock(Servlet.class);
		when(bundleContext.getService(reference)).thenReturn(extension);
		// A one-element array lets the lambdas below record the context seen inside the servlet
		// call, since a lambda cannot assign a local variable.
		final ThreadContext[] during = new ThreadContext[1];
		final HttpServletRequest request = mock(HttpServletRequest.class);
		final HttpServletResponse response = mock(HttpServletResponse.class);
		doAnswer(i -> during[0] = ThreadContext.currentThreadContext()).when(extension).service(request, response);

		final DimApplicationComponent component = new DimApplicationComponent();
		// The registry must be set before createApplication, which reads it once; the field behind
		// it is static, so it stays set for later tests in the same JVM.
		component.setThreadContextRegistryService(new ThreadContextRegistryComponent());
		component.activate(bundleContext, new HashMap<>());
		final Application application = component.createApplication("app", new RuntimeContext());
		application.initialize();
		assertSame(bundleContext, application.getContext().get(BundleContext.class));
		assertSame(application.getContext(), application.getContext().get(IRuntimeContext.class));

		application.handleRequest(request, response);
		verify(extension).service(request, response);
		// A different instance after the request is taken as proof that dispose ran on the context
		// the servlet saw.
		assertNotSame(during[0], ThreadContext.currentThreadContext());

		// This answer replaces the first one, so the next call records the context and then fails.
		doAnswer(i -> {
			during[0] = ThreadContext.currentThreadContext();
			throw new IOException("failed");
		}).when(extension).service(request, response);
		try {
			application.handleRequest(request, response);
			fail();
		} catch (final IOException e) {
			assertNotSame("disposed also when the request fails", during[0], ThreadContext.currentThreadContext());
		}
	}

	@Test
	public void trackerMountsAutomountProvidersWithManagersBoundBeforeAndAfterActivation() throws Exception {
		// A real manager, not a mock, so isRegistered and getMounts report what was actually
		// mounted.
		final ApplicationManager applicationManager = new ApplicationManager(null);
		final BundleContext bundleContext = mock(BundleContext.class);
		final ComponentContext context = mock(ComponentContext.class);
		when(context.getBundleContext()).thenReturn(bundleContext);
		final AutomountTrackerComponent component = new AutomountTrackerComponent();
		// The application manager is bound before activate and the context manager after it, and
		// mounting is expected to work with both.
		component.setApplicationManager(applicationManager);
		component.activate(context);
		component.setRuntimeContextManager(new ContextManager());
		final ArgumentCaptor<ServiceListener> listener = ArgumentCaptor.forClass(ServiceListener.class);
		// The listener the tracker registers is captured so events can be fed to it directly.
		verify(bundleContext).addServiceListener(listener.capture(), anyString());

		final Map<String, Object> properties = new HashMap<>();
		properties.put("component.name", "provider");
		properties.put("automount.application.id", "app");
		properties.put("automount.application.context.path", "/");
		properties.put("automount.application.mountpoints", "http:///app");
		listener.getValue().serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, provider(properties)));
		assertFalse("a provider without automount is left alone", applicationManager.isRegistered("app"));

		properties.put("automount", Boolean.TRUE);
		listener.getValue().serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, provider(properties)));
		assertTrue(applicationManager.isRegistered("app"));
		assertEquals(Set.of("http:/app"), applicationManager.getMounts("app"));

		// A String "true" must also switch automount on; the new id makes it a registration
		// separate from "app".
		properties.put("automount", "true");
		properties.put("automount.application.id", "untyped");
		listener.getValue().serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, provider(properties)));
		assertTrue("an untyped automount property", applicationManager.isRegistered("untyped"));
	}

	@SuppressWarnings("unchecked")
	private static ServiceReference<?> provider(final Map<String, Object> properties) {
		final ServiceReference<Object> reference = mock(ServiceReference.class);
		// Keys are copied when the mock is made while getProperty reads the map live, so each
		// event builds a fresh reference to keep both views in step.
		when(reference.getPropertyKeys()).thenReturn(properties.keySet().toArray(new String[0]));
		when(reference.getProperty(anyString())).thenAnswer(i -> properties.get(i.getArgument(0)));
		return reference;
	}
}
