// Stand-in for the Gyrex server: starts Equinox with the served bundles, the Gyrex stand-in and the
// three parts, all copied to the bundles folder beside this launcher, and runs until stopped.
package org.eclipse.gyrex.launcher;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

public final class Launcher {

	/** Settings: -Dorg.osgi.service.http.port (8080) and -Dfelix.fileinstall.dir (config). */
	public static void main(final String[] args) throws Exception {
		final Framework framework = start(Paths.get(System.getProperty("felix.fileinstall.dir", "config")),
				Integer.getInteger("org.osgi.service.http.port", 8080));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				framework.stop();
				framework.waitForStop(10000);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}));
		framework.waitForStop(0);
		System.exit(0);
	}

	/** Starts the framework with FileInstall reading configDir and HTTP on port; prints each bundle that is not ACTIVE. */
	public static Framework start(final Path configDir, final int port) throws Exception {
		final Map<String, String> settings = new HashMap<>();
		settings.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		settings.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		settings.put("org.osgi.service.http.port", String.valueOf(port));
		settings.put("felix.fileinstall.dir", configDir.toAbsolutePath().toString());
		settings.put("felix.fileinstall.poll", "500");
		settings.put("felix.fileinstall.noInitialDelay", "true");
		final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(settings);
		framework.start();

		final Path bundlesDir = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("bundles");
		final List<Bundle> bundles = new ArrayList<>();
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(bundlesDir, "*.jar")) {
			for (final Path jar : jars) {
				bundles.add(framework.getBundleContext().installBundle(jar.toUri().toString()));
			}
		}
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (final Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				try {
					bundle.start();
				} catch (final BundleException e) {
					e.printStackTrace();
				}
			}
		}
		for (final Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null && bundle.getState() != Bundle.ACTIVE) {
				System.err.println("Bundle not ACTIVE: " + bundle.getSymbolicName());
			}
		}
		return framework;
	}
}
