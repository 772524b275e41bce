/*
 * Copies the config folder to a temporary directory, starts the framework through Launcher.start
 * on a free port, and requires every non-fragment bundle to be ACTIVE. Bundle classes come from
 * their own class loaders, so the test builds its services as dynamic proxies of bundle-loaded
 * interfaces and reaches model objects by reflection through call. A proxy servlet for the ids
 * rest, app and extra at alias /save leaves a request model and a "saved" body as request
 * attributes, and a proxy event handler queues the save events. The test then checks the saved
 * response model and the automounted /app path, and that deleting the automount file unmounts
 * /rest while rewriting it mounts /extra.
 */
package org.eclipse.gyrex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/** Starts the server as the launcher does and drives the three parts over HTTP. */
public class ServerTest {

	private int port;

	private int get(final String path) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	private void awaitStatus(final int status, final String path) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (get(path) != status && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(path, status, get(path));
	}

	/** A service object of the bundle's own interface type; the bundle's classes are not the test's. */
	private static Object service(final Bundle bundle, final String type, final BiConsumer<String, Object[]> calls) throws Exception {
		final Class<?> serviceType = bundle.loadClass(type);
		return Proxy.newProxyInstance(serviceType.getClassLoader(), new Class<?>[] { serviceType }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return type;
			default:
				calls.accept(method.getName(), args);
				return null;
			}
		});
	}

	private static Object call(final Bundle bundle, final String type, final Object target, final String name, final Object... args) throws Exception {
		for (final Method method : bundle.loadClass(type).getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void partsServeTheirMountedApplications() throws Exception {
		final Path config = Files.createTempDirectory("config");
		try (var files = Files.newDirectoryStream(Paths.get("../../config"))) {
			for (final Path file : files) {
				Files.copy(file, config.resolve(file.getFileName()));
			}
		}
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final Framework framework = Launcher.start(config, port);
		try {
			Bundle rest = null;
			Bundle host = null;
			for (final Bundle bundle : framework.getBundleContext().getBundles()) {
				if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
					assertEquals(bundle.getSymbolicName(), Bundle.ACTIVE, bundle.getState());
				}
				rest = "de.tortavex.rest".equals(bundle.getSymbolicName()) ? bundle : rest;
				host = "de.tortavex.gyrex-stub".equals(bundle.getSymbolicName()) ? bundle : host;
			}
			final Bundle model = rest;
			final Bundle servlets = host;
			final Object factory = model.loadClass("de.tortavex.server.http.model.http.HttpFactory").getField("eINSTANCE").get(null);
			// an extension that leaves a request model and the response body to save
			final Object saving = service(servlets, "javax.servlet.Servlet", (name, args) -> {
				try {
					if (name.equals("service")) {
						final Object request = call(model, "de.tortavex.server.http.model.http.HttpFactory", factory, "createHttpRequest");
						call(model, "de.tortavex.server.http.model.http.HttpRequest", request, "setTimeStamp", new Date());
						final ByteArrayOutputStream body = new ByteArrayOutputStream();
						body.writeBytes("saved".getBytes(StandardCharsets.UTF_8));
						call(servlets, "javax.servlet.ServletRequest", args[0], "setAttribute", "requestToSave", request);
						call(servlets, "javax.servlet.ServletRequest", args[0], "setAttribute", "responseStream", body);
					}
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
			});
			servlets.getBundleContext().registerService("javax.servlet.Servlet", saving,
					new Hashtable<>(Map.of("application.id", new String[] { "rest", "app", "extra" }, "alias", "/save")));
			final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
			model.getBundleContext().registerService("org.osgi.service.event.EventHandler",
					service(model, "org.osgi.service.event.EventHandler", (name, args) -> events.add(args[0])),
					new Hashtable<>(Map.of("event.topics", "de/tortavex/emf/async/save")));

			awaitStatus(200, "/rest/save");
			final Object event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			final Object[] models = (Object[]) ((Object[]) call(model, "org.osgi.service.event.Event", event, "getProperty", "payload"))[0];
			final String response = "de.tortavex.server.http.model.http.HttpResponse";
			assertEquals(200, call(model, response, models[0], "getStatus"));
			assertEquals("saved", call(model, response, models[0], "getDecodedBody"));
			assertTrue((Long) call(model, response, models[0], "getDuration") >= 0);
			assertNotNull(call(model, "de.tortavex.server.http.model.http.HttpRequest", models[1], "getHTTPResponse"));
			assertNotNull(call(model, "org.osgi.service.event.Event", event, "getProperty", "de.tortavex.server.common.emf.config.EMFPersistenceConfig"));

			// mounted from the tortavex-application provider's automount properties
			awaitStatus(200, "/app/save");

			final String automount = Files.readString(config.resolve("application.automount.cfg"));
			Files.delete(config.resolve("application.automount.cfg"));
			awaitStatus(404, "/rest/save");
			Files.writeString(config.resolve("application.automount-extra.cfg"), automount.replace("rest\n", "extra\n"));
			awaitStatus(200, "/extra/save");
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
