/*
 * Starts one Equinox host for the whole class on a fresh temporary copy of the sample areas. It
 * then calls P2Update methods of the plug-in by reflection through UpdateExample.update and checks
 * the returned values and the files left in the area. Every test shares that host and area, and
 * the install test changes the area's profile and jars.
 */
package org.evvino.p2.rcpupdate.utils;

import static org.evvino.p2.rcpupdate.utils.UpdateExample.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The plug-in's jobs in its host, started once by UpdateExample on the sample data. */
public class UpdateExampleTest {

	/**
	 * Absolute file URIs of the sample repository folders, passed to update as the url argument.
	 */
	private static final String UPDATES = UpdateExample.DATA.resolve("update").toAbsolutePath().toUri().toString();
	private static final String VERSIONS = UpdateExample.DATA.resolve("versions").toAbsolutePath().toUri().toString();
	private static Path area;
	private static Bundle plugin;

	@BeforeClass
	public static void startHost() throws Exception {
		area = Files.createTempDirectory("rcpupdate");
		plugin = UpdateExample.start(area);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		EclipseStarter.shutdown();
	}

	@Test
	public void readsTheLocalAndTheRemoteVersion() throws Exception {
		assertEquals("1.0.0", update(plugin, "getLocalVersion"));
		assertEquals("1.1.0", update(plugin, "getRemoteVersion", UPDATES));
		assertEquals("1.10.0", update(plugin, "getRemoteVersion", VERSIONS));
	}

	@Test
	public void aFolderWithNoRepositoryHasNoVersion() throws Exception {
		// The area's root holds no repository, so the remote version is expected to be an empty
		// string rather than null.
		assertEquals("", update(plugin, "getRemoteVersion", area.toUri().toString()));
	}

	@Test
	public void installsAnUpdateOnceAndDeletesUnusedJars() throws Exception {
		assertEquals(true, update(plugin, "checkForUpdates", UPDATES));
		// After the update the profile folder is expected to hold exactly one .profile.gz file.
		assertEquals(1, area.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/SampleProfile.profile").toFile().list((dir, name) -> name.endsWith(".profile.gz")).length);
		assertFalse(Files.exists(area.resolve("install/old_0.9.0.jar")));
		assertTrue(Files.exists(area.resolve("install/sample.app_1.0.0.jar")));
		// A second check on the same repository finds nothing new and returns false.
		assertEquals(false, update(plugin, "checkForUpdates", UPDATES));
		// The repositories known before getLocalVersion serve a check with an empty url.
		update(plugin, "getRemoteVersion", VERSIONS);
		update(plugin, "getLocalVersion");
		assertEquals(true, update(plugin, "checkForUpdates", ""));
	}

	@Test
	public void thePolicyIsTPolicy() throws Exception {
		// The class names are compared because the policy object comes from the plug-in's class
		// loader.
		assertEquals(TPolicy.class.getName(), UpdateExample.policy(plugin).getClass().getName());
	}
}
