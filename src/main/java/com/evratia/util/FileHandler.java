/*
 * Lists a directory's entries whose names pass a FileListFilter pattern, and turns a path or
 * "file:" URL string into a File. Every list method funnels into getFilterList, whose type string
 * picks which pattern rules apply.
 */
package com.evratia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class FileHandler {
	public static File[] getFileList ( String strSource, String strCommon )	{
		return (File[])getFilterList(getFile(strSource),"FILE",strCommon);
	}

	public static File[] getFileList ( File file, String strCommon ) {
		return (File[])getFilterList(file,"FILE",strCommon);
	}

	public static File[] getDirList ( String strSource, String strCommon ) {
		return (File[])getFilterList(getFile(strSource),"DIR",strCommon);
	}

	public static File[] getDirList ( File file, String strCommon ) {
		return (File[])getFilterList(file,"DIR",strCommon);
	}

	public static Object[] getFilterList ( File file, String type, String strCommon ) {
		Object [] obj = null;
		FilenameFilter filenameFilter = null;
		FileFilter fileFilter = null;

		// "DIR" and "FILE" differ only in which pattern rules check the name, and no branch tests
		// whether an entry is a directory. listFiles gives null when the path is not a readable
		// directory.
		if ( "DIR".equals(type) )	{
			fileFilter = new FileListFilter(strCommon);
			obj = file.listFiles(fileFilter);
		}else if ("FILE".equals(type) ){
			filenameFilter = new FileListFilter(strCommon);
			obj = file.listFiles(filenameFilter);
		}else{
			filenameFilter = new FileListFilter(strCommon);
			obj = file.list(filenameFilter);
		}

		return obj;
	}

	/**
	 * A "file:" URL string gives the File of its path; any other string is taken as a path.
	 */
	public static File getFile ( String pPath )	{
		// Example: "file:/opt/app/" becomes the File for "/opt/app/".
		return new File(pPath.startsWith("file:") ? pPath.substring(5) : pPath);
	}
}
