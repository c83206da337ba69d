package dserver;

import java.io.File;
import java.io.FileInputStream;

/**
 * Loads class from specific path
 */

public class CustomClassLoader extends ClassLoader{

	private String searchPaths;

	private Class getClass(String className) {

	// Try to get it from whatever class loaded me ...

		Class c = null;

		try {
			c = findSystemClass(className);
		}
		catch ( Exception E ) {
			// Not there, try something else.
		}

		if ( c == null ) {
			try {
				c = Class.forName(className);
			}
			catch ( Exception E ) {
				// Nope, throw the towel.
			}
		}
		// We have the file name; try and load it.
		if ( c == null && searchPaths!=null) {
			String classFileName = className + ".class";
			String path = searchPaths;
			try {
				File file = new File(path+File.separator+classFileName);
				if (file.exists() && file.isFile()) {		// If it's a file, load
					byte[] buffer = new byte[(int)file.length()];
					FileInputStream stream = new FileInputStream(file);
					stream.read(buffer);	
					stream.close();
					c = defineClass("scripts."+className,buffer, 0,buffer.length);
				}
			}
			catch ( Exception E ) {
				Logger.addLog(E);
			}
		}
		return c;
	}


	public synchronized Class loadClass(String name, boolean resolve) {
		Class c;
		// First load any system 'core' classes.

		if( (c = getClass(name)) != null){
			if ( resolve ) resolveClass(c);
		}

			// Didn't find one, log the fact and return.
		if (c == null) {
			Logger.addLog("+++ Failed to load class: " + name);
		}
		return(c);
	}

	public Class loadClass(String className, String searchPaths){
		this.searchPaths=searchPaths;
		return loadClass(className, false);
	}

}
