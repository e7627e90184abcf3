/*
 * Resolves resources with an optional override folder, taken from the java subfolder of the system
 * property lanteno.app.resourcesDir. A file there with the same relative name is returned by
 * getResource instead of the parent's copy, and getResources lists it after the parent's. Without
 * a match, lookups go to MediaTool's class loader.
 */
package de.lanteno.mediatool;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ResourceClassLoader extends ClassLoader {
	
	private ClassLoader parentClassLoader = MediaTool.class.getClassLoader();
	private File javaResourcesDir;

	public ResourceClassLoader() {
		final String resourcesDir = System.getProperty("lanteno.app.resourcesDir");
		if (resourcesDir != null) {
			//without this property no resource is ever overridden
			javaResourcesDir = new File(resourcesDir, "java");
		}
	}

	
	@Override
	public URL getResource(final String name) {
		final URL overrideResource = findOverrideResource(name);
		return overrideResource == null ? parentClassLoader.getResource(name) : overrideResource;
	}
	
	@Override
	public Enumeration<URL> getResources(final String name) { //NOSONAR
		//the parent's resource comes first, then the override
		final ArrayList<URL> urls = new ArrayList<>();
		
		addIfPresent(urls, parentClassLoader.getResource(name));
		addIfPresent(urls, findOverrideResource(name));
		
		return Collections.enumeration(urls);
	}
	
	private void addIfPresent(final List<URL> urls, final URL url) {
		if (url != null) {
			urls.add(url);
		}
	}
	
	private URL findOverrideResource(final String resourceName) {
		if (javaResourcesDir != null) {
			// With the property set to /opt/app and name img/a.png, this checks
			// /opt/app/java/img/a.png. A malformed URL counts as no override.
			final File overrideResource = new File(javaResourcesDir, resourceName);
			if (overrideResource.exists()) {
				try {
					return overrideResource.toURI().toURL();
				} catch (MalformedURLException e) { //NOSONAR
					return null;
				}
			}
		}
		return null;
	}

}
