/*
 * Checks FileHandler's name filters against temporary folders: each test fills a fresh folder with
 * empty files, asks FileHandler for matching entries and compares their sorted names, whether the
 * entries come back as File objects or as strings.
 */
package com.evratia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Entries are created as plain empty files, even where a test asks for a directory list.
	 */
	private File fill(String name, String... entries) throws IOException {
		File dir = folder.newFolder(name);
		for (String entry : entries)
			new File(dir, entry).createNewFile();
		return dir;
	}

	private static List<String> names(Object[] entries) {
		List<String> names = new ArrayList<>();
		for (Object entry : entries)
			names.add(entry instanceof File ? ((File) entry).getName() : (String) entry);
		Collections.sort(names);
		return names;
	}

	@Test
	public void fileListAppliesTheFileRules() throws IOException {
		// "xjar" has no dot yet is expected to match "*.jar", while "a.txt" is not.
		File dir = fill("jars", "a.jar", "xjar", "a.txt");
		assertEquals(List.of("a.jar", "xjar"), names(FileHandler.getFileList(dir.getPath(), "*.jar")));
	}

	@Test
	public void fileListTakesAFileUrl() throws IOException {
		File dir = fill("install area", "a.jar");
		// The path is given as a file: URL with a trailing slash, and the folder name holds a
		// space.
		assertEquals(List.of("a.jar"), names(FileHandler.getFileList("file:" + dir.getPath() + "/", "*.jar")));
	}

	@Test
	public void dirListAppliesTheDirRules() throws IOException {
		File dir = fill("dirs", "abc", "xa", "ax", "axb.d");
		assertEquals(List.of("ax", "axb.d", "xa"), names(FileHandler.getDirList(dir.getPath(), "*x*")));
		assertEquals(List.of("ax"), names(FileHandler.getDirList(dir, "*x")));
		assertEquals(List.of("xa"), names(FileHandler.getDirList(dir, "x*")));
		assertEquals(List.of("abc"), names(FileHandler.getDirList(dir, "abc")));
		// "*" is expected to leave out axb.d, though "*x*" above keeps it.
		assertEquals(List.of("abc", "ax", "xa"), names(FileHandler.getDirList(dir, "*")));
	}

	@Test
	public void otherTypesGiveNames() throws IOException {
		Object[] entries = FileHandler.getFilterList(fill("names", "a.jar", "b.txt"), "NAME", "*.jar");
		// For the type "NAME" the result is an array of names rather than File objects.
		assertTrue(entries instanceof String[]);
		assertEquals(List.of("a.jar"), names(entries));
	}

	@Test
	public void aMissingFolderGivesNull() throws IOException {
		// The result is null, not an empty array, for a folder that does not exist.
		assertNull(FileHandler.getFileList(new File(folder.getRoot(), "missing").getPath(), "*.jar"));
	}
}
