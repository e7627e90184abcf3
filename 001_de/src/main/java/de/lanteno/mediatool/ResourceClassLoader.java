/*
 * Serves resources from a java folder under the directory named by the lanteno.app.resourcesDir
 * property, otherwise from the loader that loaded MediaTool. getResource prefers the local file,
 * while getResources lists the parent's URL before the local one. Without the property, every
 * lookup goes to the parent.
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

    private ClassLoader parentLoader = MediaTool.class.getClassLoader();
    private File resourcesDir;

    /**
     * Reads the property once; with a value of res, a lookup of icons/a.png checks
     * res/java/icons/a.png.
     */
    ResourceClassLoader() {
        String resourcesDirPath = System.getProperty("lanteno.app.resourcesDir");
        if (resourcesDirPath != null) {
            resourcesDir = new File(resourcesDirPath, "java");
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findLocalResource(name);
        if (url == null) {
            url = parentLoader.getResource(name);
        }
        return url;
    }

    @Override
    public Enumeration<URL> getResources(String name) {
        // Each source adds at most one URL, because both sides use single-resource lookups, so the
        // enumeration holds zero, one or two entries.
        ArrayList<URL> items = new ArrayList<>();
        // resources from the parent loader
        addIfNotNull(items, parentLoader.getResource(name));
        // resources from the 'java' folder below the resources directory
        addIfNotNull(items, findLocalResource(name));

        return Collections.enumeration(items);
    }

    private void addIfNotNull(List<URL> list, URL obj) {
        if (obj != null) {
            list.add(obj);
        }
    }

    private URL findLocalResource(String name) {
        if (resourcesDir == null) {
            return null;
        }
        File file = new File(resourcesDir, name);
        if (file.exists()) {
            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

}
