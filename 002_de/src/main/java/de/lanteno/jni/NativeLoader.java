/*
 * Locates and loads native libraries for classes that carry a NativeLibrary2 annotation. load
 * builds a platform file name and asks findLibrary for an absolute path. findLibrary finds the
 * nearest project.properties on the class path by walking up the package tree, and reads the
 * project name and version from it. It then returns the library path inside the first search
 * directory that holds a name-version/lib folder. unquote cleans the property values, and
 * libraryDirectories supplies the search roots from a system property or from a home-directory
 * default.
 */
package de.lanteno.jni;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import de.lanteno.platform.HardwareSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeLoader {

    private static Logger log = LoggerFactory.getLogger(NativeLoader.class);

    private static final String PROPERTIES_FILE = "project.properties";

    /**
     * Loads the native library for the given type based on the
     * annotation.
     */
    public static void load(Class<? extends NativeLoader> nativeLoader) {
        NativeLibrary2 libraryAnn = nativeLoader.getAnnotation(NativeLibrary2.class);
        if (libraryAnn == null) {
            throw new IllegalArgumentException(
                    "Binary annotation is required to load a library");
        }

        // The suffix is .dylib when HardwareSupport.isMac() is true and .so otherwise, so a name
        // of "foo" becomes foo.so on a non-Mac host.
        String filename = libraryAnn.name() + (HardwareSupport.isMac() ? ".dylib" : ".so");
        String path = findLibrary(nativeLoader, filename);
        log.debug("Loading {} from {}", libraryAnn.name(), path);
        // System.load needs the absolute path that findLibrary returns; if no file exists at that
        // path, the load fails here with UnsatisfiedLinkError.
        System.load(path);
        log.debug("Loaded {} successfully", libraryAnn.name());
    }

    /**
     * Resolves the absolute path of the given library file using the name and
     * version from the nearest project.properties.
     */
    public static String findLibrary(Class clazz, String library) {
        String packageName = clazz.getPackage().getName();
        PackagePath override = (PackagePath) clazz
                .getAnnotation(PackagePath.class);
        // Because the override's dots become slashes, the upward walk below finds no dot and tries
        // only this one directory.
        if (override != null) {
            packageName = override.path().replace('.', '/');
        }

        InputStream in = null;

        // Work our way up the package tree to find the nearest properties file.
        int index = packageName.length();
        // For package a.b.c the lookups are a/b/c, then a/b, then a, each followed by
        // /project.properties. After the last segment, lastIndexOf returns -1 and the loop ends,
        // so the class path root itself is never tried.
        while (index != -1) {
            packageName = packageName.substring(0, index);

            in = clazz.getClassLoader().getResourceAsStream(packageName.replace('.', '/') + "/" + PROPERTIES_FILE);
            if (in != null) {
                break;
            }

            index = packageName.lastIndexOf('.');
        }

        if (in == null) {
            throw new RuntimeException("Could not find " + PROPERTIES_FILE
                    + " for " + clazz.getName());
        }

        Properties properties = new Properties();
        try {
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed loading " + packageName + "/"
                    + PROPERTIES_FILE);
        }

        // unquote passes null through, so a missing key reaches this check as null and raises
        // IllegalArgumentException; both the name and the version are required.
        String libName = unquote(properties.getProperty("project.ext.name"));
        if (libName == null) {
            throw new IllegalArgumentException("Could not find project.ext.name for '" + library + "'");
        }

        String libVersion = unquote(properties.getProperty("project.ext.version"));
        if (libVersion == null) {
            throw new IllegalArgumentException("Could not find project.ext.version for '" + library + "'");
        }

        // Roots are tried in list order and the first existing libName-libVersion/lib wins. For
        // example, name foo, version 1.2 and root /opt/n give /opt/n/foo-1.2/lib plus the library
        // file name. Only the directory's existence is checked, not the file's.
        for(File path : libraryDirectories()) {
            File libDir = new File(path, libName + "-" + libVersion + "/lib");
            log.debug("Checking for library path: {}", libDir.getAbsolutePath());
            if(libDir.exists()) {
                File libFile = new File(libDir, library);
                return libFile.getAbsolutePath();
            }
        }

        throw new IllegalArgumentException("Could not find requested library '" + library + "'");
    }

    /**
     * Trims the value and strips surrounding single or double quotes.
     */
    private static String unquote(String uhoh) {
        if (uhoh == null) {
            return null;
        } else {
            uhoh = uhoh.trim();

            // Quotes are stripped only when both ends hold the same kind, so a value such as "abc'
            // is returned unchanged after trimming.
            if ((uhoh.startsWith("\"") && uhoh.endsWith("\""))
                    || (uhoh.startsWith("'") && uhoh.endsWith("'"))) {
                return uhoh.substring(1, uhoh.length() - 1);
            } else {
                return uhoh;
            }
        }
    }

    /**
     * Directories come from lanteno.jni.library.path split on ':', or default to
     * user.home/lanteno/native.
     */
    private static List<File> libraryDirectories() {
        String home = System.getProperty("user.home");
        File defaultPath = new File(home, "lanteno/native/");

        // When set, the property replaces the home-directory default entirely rather than adding
        // to it.
        String property = System.getProperty("lanteno.jni.library.path", defaultPath.getAbsolutePath());

        // Lists.transform gives a lazy view, so each File is built as the list is iterated; for
        // example, "/a:/b" yields /a and then /b.
        return Lists.transform(Arrays.asList(property.split(":")), new Function<String, File>() {
            @Override public File apply(String input) {
                return new File(input);
            }
        });
    }

}
