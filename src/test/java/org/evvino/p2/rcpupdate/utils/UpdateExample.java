package org.evvino.p2.rcpupdate.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs the plug-in in its host, as an RCP application would: Equinox with the classpath's
 * bundles, this plug-in and the sample product of src/test/data, on a copy of the sample install
 * and p2 areas. Prints the local version, the remote version of the repository folder given as
 * the argument, the result of checkForUpdates on it and the class of the p2 UI's policy.
 */
public class UpdateExample {

	static final Path DATA = Paths.get("src/test/data");
	/**
	 * Started in this order; a name missing from the host makes start fail with a
	 * NullPointerException.
	 */
	static final List<String> STARTED = List.of("org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.runtime", "org.eclipse.equinox.app", "org.eclipse.equinox.p2.core", "sample.app",
			"org.evvino.p2.rcpupdate.utils");

	public static void main(String[] args) throws Exception {
		Bundle plugin = start(Files.createTempDirectory("rcpupdate"));
		String url = Paths.get(args[0]).toAbsolutePath().toUri().toString();
		System.out.println("local version: " + update(plugin, "getLocalVersion"));
		System.out.println("remote version: " + update(plugin, "getRemoteVersion", url));
		System.out.println("updated: " + update(plugin, "checkForUpdates", url));
		System.out.println("policy: " + policy(plugin).getClass().getName());
		EclipseStarter.shutdown();
	}

	/** Starts the host on a copy of the sample areas in the folder area; returns the plug-in. */
	static Bundle start(Path area) throws Exception {
		// A walk gives each directory before its contents, so targets exist in time;
		// REPLACE_EXISTING covers the root, whose target already exists.
		try (Stream<Path> paths = Files.walk(DATA.resolve("area"))) {
			for (Path path : (Iterable<Path>) paths::iterator)
				Files.copy(path, area.resolve(DATA.resolve("area").relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.install.area", area.resolve("install").toUri().toString());
		properties.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
		properties.put("eclipse.p2.data.area", area.resolve("p2").toUri().toString());
		properties.put("eclipse.p2.profile", "SampleProfile");
		properties.put("eclipse.product", "sample.app.product");
		// ignoreApp keeps the product's application from running, noShutdown keeps the framework
		// up without it, and clean drops cached state.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		properties.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		// Under surefire the test classpath is in its own property; otherwise the JVM's classpath
		// is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String entry : (classPath + File.pathSeparator + DATA.resolve("product")).split(File.pathSeparator)) {
			Path path = Paths.get(entry).toAbsolutePath();
			String name = path.getFileName().toString();
			// The framework, the test libraries and test-classes are left out; reference: installs
			// the rest in place, without copying.
			if (!name.startsWith("org.eclipse.osgi-") && !name.startsWith("junit") && !name.startsWith("hamcrest") && !name.equals("test-classes"))
				context.installBundle("reference:" + bundle(path, area).toUri());
		}
		// All bundles are resolved at once, before any is started.
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
		Map<String, Bundle> bundles = new HashMap<>();
		for (Bundle bundle : context.getBundles())
			bundles.put(bundle.getSymbolicName(), bundle);
		for (String name : STARTED)
			bundles.get(name).start();
		return bundles.get("org.evvino.p2.rcpupdate.utils");
	}

	/** The bundle of a classpath entry: a plain jar gets a directory bundle that exports its packages. */
	static Path bundle(Path path, Path area) throws IOException {
		if (Files.isDirectory(path))
			return path;
		try (JarFile jar = new JarFile(path.toFile())) {
			// A jar with a Bundle-SymbolicName is already a bundle and is used as it is.
			if (jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null)
				return path;
			String name = path.getFileName().toString().replaceFirst("\\.jar$", "");
			// The version follows the last hyphen: batik-css-1.14.jar gives version 1.14 and
			// symbolic name org.apache.batik.css. A name with no hyphen fails when the symbolic
			// name is built.
			String version = name.substring(name.lastIndexOf('-') + 1);
			Set<String> packages = new TreeSet<>();
			for (JarEntry entry : Collections.list(jar.entries())) {
				int slash = entry.getName().lastIndexOf('/');
				// Classes of the default package have no slash and are not exported.
				if (entry.getName().endsWith(".class") && slash > 0)
					packages.add(entry.getName().substring(0, slash).replace('/', '.') + ";version=" + version);
			}
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			attributes.putValue("Manifest-Version", "1.0");
			attributes.putValue("Bundle-ManifestVersion", "2");
			// batik-css is required as org.apache.batik.css
			attributes.putValue("Bundle-SymbolicName", "org.apache." + name.substring(0, name.lastIndexOf('-')).replace('-', '.'));
			attributes.putValue("Bundle-Version", version);
			// The directory holds only the manifest; the classes are still read from the original
			// jar.
			attributes.putValue("Bundle-ClassPath", "external:" + path);
			if (!packages.isEmpty())
				attributes.putValue("Export-Package", String.join(",", packages));
			// Lets the library load classes of any package the host exports.
			attributes.putValue("DynamicImport-Package", "*");
			Path bundle = area.resolve("bundles").resolve(name);
			Files.createDirectories(bundle.resolve("META-INF"));
			try (OutputStream out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
				manifest.write(out);
			}
			return bundle;
		}
	}

	/** Calls a method of a new P2Update of the running plug-in. */
	static Object update(Bundle plugin, String method, String... url) throws Exception {
		// Loaded through the plug-in, so the host's copy of the class is used rather than the test
		// classpath's.
		Class<?> type = plugin.loadClass("org.evvino.p2.rcpupdate.utils.P2Update");
		Object update = type.getConstructor().newInstance();
		return url.length == 0 ? type.getMethod(method).invoke(update) : type.getMethod(method, String.class).invoke(update, url[0]);
	}

	/** The p2 UI's policy. */
	static Object policy(Bundle plugin) throws Exception {
		Class<?> ui = plugin.loadClass("org.eclipse.equinox.p2.ui.ProvisioningUI");
		// getDefaultUI is static, hence the null receiver.
		return ui.getMethod("getPolicy").invoke(ui.getMethod("getDefaultUI").invoke(null));
	}
}
