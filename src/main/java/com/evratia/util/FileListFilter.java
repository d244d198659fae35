/*
 * Accepts a file name only if it passes every pattern that is set: a name prefix, an extension and
 * a wildcard "common" pattern, each skipped when null. FileFilter callers get the "DIR" rules for
 * the common pattern, and FilenameFilter callers get the "FILE" rules.
 */
package com.evratia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class FileListFilter implements FileFilter, FilenameFilter {
	private String strName,strExt,strCommon;

	public FileListFilter ( String common ) {
		this(null, null, common);
	}

	public FileListFilter ( String name, String extension ) {
		this(name, extension, null);
	}

	public FileListFilter ( String name, String extension, String common ) {
		strName = name;
		strExt = extension;
		strCommon = common;
	}

    public boolean accept(File dir, String name) {
		return this.getFilter(name, "FILE");
	}

    public boolean accept(File pathname) {
        return this.getFilter(pathname.getName(), "DIR");
    }

    /* File Filter */
    private boolean getFilter ( String name, String searchType ) {
		boolean isAccept = true;

		// Each check receives the running result and ANDs its own test into it, so one failed
		// check keeps the name rejected. The common check can be assigned rather than ANDed
		// because it already ANDs the incoming result.
		isAccept &= getNameFilter(isAccept, name, strName);
		isAccept &= getExtFilter(isAccept, name, strExt);
		isAccept = getCommonFilter(isAccept, name, strCommon, searchType);

        return isAccept;
    }

    /* Name Filter */
    private boolean getNameFilter ( boolean isAccept, String name, String strName ) {
        if ( strName != null )  {
        	// A "*" name or extension only requires a dot somewhere in the name, not any
        	// particular prefix or suffix.
        	if ( "*".equals(strName) )
        		isAccept &= (name.indexOf(".") != -1);
        	else
        		isAccept &= name.startsWith(strName);
        }
        return isAccept;
    }

    /* Ext Filter */
    private boolean getExtFilter ( boolean isAccept, String name, String strExt ) {
        if ( strExt != null )   {
            if ( "*".equals(strExt) )
            	isAccept &= (name.indexOf(".") != -1);
            else
            	isAccept &= name.endsWith("." + strExt);
        }
        return isAccept;
    }

    /* Common Filter */
	private boolean getCommonFilter( boolean isAccept,String name,String strCommon, String searchType){
		if ( strCommon != null  ){
			if ( "DIR".equals(searchType))	{
	            // "*" must be tested before the "*x*" branch, which it would also match. Examples:
	            // "*lib*" accepts "mylibs", "*lib" accepts "mylib", "lib*" accepts "libs", and
	            // "lib" accepts only "lib".
	            if ( "*".equals(strCommon) )
	            	isAccept &= (name.indexOf(".") == -1);
	            else if ( strCommon.startsWith("*") && strCommon.endsWith("*") )
	            	isAccept &= (name.indexOf(strCommon.substring(1, (strCommon.length() - 1) )) != -1);
	            else if ( strCommon.startsWith("*") )
	            	isAccept &= name.endsWith(strCommon.substring(1));
	            else if ( strCommon.endsWith("*") )
	            	isAccept &= name.startsWith(strCommon.substring(0, (strCommon.length() - 1) ));
	            else
	            	isAccept &= name.equals(strCommon);
			}else{
            	// "*.*" is tested before the ".*" branch because it also ends with ".*". Examples:
            	// "*.jar" keeps "a_1.0.jar" through endsWith("jar"), "plugin.*" keeps names
            	// starting with "plugin", and a pattern without "*" only has to appear somewhere
            	// in the name.
            	if ( "*".equals(strCommon) || strCommon.indexOf("*.*") != -1 )			// *.*
            		isAccept &= (name.indexOf(".") != -1);
            	else if ( strCommon.endsWith(".*") )	// a.* ---> a*.*
            		isAccept &= name.startsWith(strCommon.substring(0, (strCommon.length() - 2)));
            	else if ( strCommon.startsWith("*.") )	// *.a ---> *.a
            		isAccept &= name.endsWith(strCommon.substring(2));
            	else									// a.a
            		isAccept &= (name.indexOf(strCommon) != -1);
			}
		}
		return isAccept;
	}
}
