/*
 * Locates native libraries on disk and loads them with System.load. Class initialization loads its
 * own "jni" library first, then caches the native type sizes and lets each pointer class bind its
 * native IDs. A class's native annotation supplies a library name and aliases. A
 * project.properties resource, found by walking up the class's package, supplies the project name,
 * version and platform dependencies. These become "project:version:library" entries, each searched
 * for under every search path in four candidate directories, first by exact file name and then by
 * a filename pattern. Names ending in ".framework" resolve instead through the bundle's
 * Info.plist.
 */
package de.lanteno.jni;

import com.google.common.collect.Lists;

import de.lanteno.platform.HardwareSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@NativeLibrary2(name = "jni")
@SuppressWarnings({"unchecked", "InstantiationOfUtilityClass", "unused"})
public class Library {

    private static Logger log = LoggerFactory.getLogger(Library.class);

    // Resource name that loadProperties looks for in the class's package and then in each parent
    // package.
    private static final String PROPERTIES_FILE = "project.properties";


    // Sizes in bytes of the C types, as reported by the loaded native library. Pointer classes
    // multiply element indexes by them, so LongPointer.readValue(2) reads at peer + 2 * longSize.
    public static final long byteSize;
    public static final long shortSize;
    public static final long intSize;
    public static final long longSize;
    public static final long floatSize;
    public static final long doubleSize;
    public static final long pointerSize;

    static {
        // The native library must be loaded before any SIZEOF_ or initIDs call, since those
        // natives only link once it is present. Failures are logged and rethrown, so class
        // initialization fails rather than leaving the final size fields unset.
        try {
            List<String> paths = resolveLibraryPaths(Library.class);
            if (paths == null || paths.isEmpty()) {
                throw new IllegalArgumentException("Could not find libjni");
            }
            // Only the first resolved path is loaded here; for this class the list comes from
            // @NativeLibrary2(name = "jni").
            System.load(paths.get(0));

            byteSize = SIZEOF_BYTE();
            shortSize = SIZEOF_SHORT();
            intSize = SIZEOF_INT();
            longSize = SIZEOF_LONG();
            floatSize = SIZEOF_FLOAT();
            doubleSize = SIZEOF_DOUBLE();
            pointerSize = SIZEOF_POINTER();

            // Block binds its IDs only on macOS; the other listed classes bind theirs on every
            // platform.
            if (HardwareSupport.isMac()) {
                Block.initIDs();
            }
            BytePointer.initIDs();
            DoublePointer.initIDs();
            FloatPointer.initIDs();
            IntPointer.initIDs();
            LongPointer.initIDs();
            Pointer.initIDs();
            PPointer.initIDs();
            ShortPointer.initIDs();
            TypedPointer.initIDs();
            JNI.initIDs();
        } catch (Throwable t) {
            log.error("Library failed in static initializer", t);
            throw t;
        }
    }

    // These natives resolve only after the System.load call in the static initializer has run.
    private static native long SIZEOF_BYTE();
    private static native long SIZEOF_SHORT();
    private static native long SIZEOF_INT();
    private static native long SIZEOF_LONG();
    private static native long SIZEOF_FLOAT();
    private static native long SIZEOF_DOUBLE();
    private static native long SIZEOF_POINTER();


    protected Library() {}

    public static native long freemem();

    // load and register both delegate to loadLibraries and keep no record of their own. A repeated
    // call loads the same paths again, and System.load ignores a library that is already loaded.
    public static void load(Class<?> pPackageClass) {
        loadLibraries(pPackageClass);
    }

    public static void register(Class<?> pPackageClass) {
        loadLibraries(pPackageClass);
    }

    /**
     * Load dependent libraries by the package of the given class
     */
    public static synchronized void loadLibraries(Class<?> pPackageClass) {
        // Synchronized, so concurrent callers resolve and load one after another. Found paths are
        // loaded in list order, aliases before the annotated library, and libraries that were not
        // found are simply absent.
        List<String> paths = resolveLibraryPaths(pPackageClass);
        log.debug("Loading {} from {}", paths, pPackageClass);

        for (String path : paths) {
            System.load(path);
        }
        log.debug("Loaded libraries successfully");
    }


    // Returns the absolute paths that were found, possibly none. Throws when the class has neither
    // annotation, or when its properties lack a project name or version.
    @SuppressWarnings("rawtypes")
    private static List<String> resolveLibraryPaths(Class pPackageClass) {
        // The class's own @NativeLibrary wins over the @NativeLibrary2(name = "jni") it inherits from Library.
        final NativeLibrary library = (NativeLibrary) pPackageClass.getAnnotation(NativeLibrary.class);
        final NativeLibrary2 annotation = library != null ? null : (NativeLibrary2) pPackageClass.getAnnotation(NativeLibrary2.class);
        if (annotation == null && library == null) {
            throw new IllegalArgumentException("Binary annotation is required to load a library");
        }
        // With @NativeLibrary, name is used unless it is empty, in which case value is used. Its
        // aliases, dependencies and classes are merged into one list of "project:lib" strings.
        String annotationName = annotation != null ? annotation.name() : library.name().isEmpty() ? library.value() : library.name();
        String[] aliases = annotation != null ? annotation.aliases()
                : Stream.of(library.aliases(), library.dependencies(), library.classes()).flatMap(Arrays::stream).toArray(String[]::new);

        String libName = annotationName;
        // Frameworks bypass the properties entirely and yield at most one path, the bundle
        // executable.
        if (libName.endsWith(".framework")) { // dep is a framework
            String executable = findFrameworkExecutable(libName);
            return executable != null ? Collections.singletonList(executable) : Collections.emptyList();
        }

        // 1. load project dependencies
        Properties properties = loadProperties(pPackageClass);
        // unquote lets a value written as "foo" in the properties file be used as foo.
        String projectName = unquote(properties.getProperty("project.ext.name"));
        if (projectName == null) {
            throw new IllegalArgumentException("Could not find project.ext.name for '" + annotationName + "'");
        }
        String projectVersion = unquote(properties.getProperty("project.ext.version"));
        if (projectVersion == null) {
            throw new IllegalArgumentException("Could not find project.ext.version for '" + annotationName + "'");
        }

        Map<String, String> dependencies = new HashMap<>();
        // The project's own version goes in first, so a dependency listed under the same name in
        // the properties replaces it.
        dependencies.put(projectName, projectVersion);
        dependencies.putAll(getDependencies(properties));

        // 2. list all library dependencies that we're looking for
        List<String> tmpRequiredLibraries = new ArrayList<>();
        for (String alias : aliases) {
            // An alias "other:foo" becomes "other:1.2:foo" when the dependencies give other the
            // version 1.2. split[1] requires every alias to contain a colon.
            String[] split = alias.split(":");
            tmpRequiredLibraries.add(split[0] + ":" + dependencies.get(split[0]) + ":" + split[1]);
        }
        // The annotated library is appended last, so in the result it follows all found aliases.
        tmpRequiredLibraries.add(projectName + ":" + dependencies.get(projectName) + ":" + annotationName);

        // 3. find each of those libraries, stop at first found
        List<String> result = new ArrayList<>();
        for (String lib : tmpRequiredLibraries) {
            // Search paths are tried in order and the first hit wins for each library. A library
            // found nowhere adds nothing and raises no error.
            for (File searchPath : getSearchPaths()) {
                String path = findLibraryFile(searchPath, lib);
                if (path != null) {
                    result.add(path);
                    break;
                }
            }
        }
        return result;
    }


    protected static Properties loadProperties(Class<?> pPackageClass) {
        // Starts from the package name, or from NativeTypeMapping's name if present, and drops one
        // segment per miss. For de.lanteno.jni it tries de/lanteno/jni/project.properties, then
        // de/lanteno/, then de/, and stops because lastIndexOf then returns -1.
        String packagePath = pPackageClass.getPackage().getName();
        NativeTypeMapping pkgMapping = pPackageClass.getAnnotation(NativeTypeMapping.class);
        if (pkgMapping != null) {
            packagePath = pkgMapping.name();
        }
        InputStream is = null;
        int idx = packagePath.length();
        while (idx != -1) {
            packagePath = packagePath.substring(0, idx);
            is = pPackageClass.getClassLoader().getResourceAsStream(packagePath.replace('.', '/') + "/" + PROPERTIES_FILE);
            if (is != null) {
                break;
            }
            idx = packagePath.lastIndexOf('.');
        }
        if (is == null) {
            throw new RuntimeException("Could not find " + PROPERTIES_FILE + " for " + pPackageClass.getName());
        }

        Properties properties = new Properties();
        try {
            properties.load(is);
        } catch (IOException e) {
            throw new RuntimeException("Failed loading " + packagePath + "/" + PROPERTIES_FILE);
        }
        return properties;
    }

    /**
     * Returns a Map with the dependencies listed in the project properties.
     * Keys of the map are the names of the projects, values are the versions.
     */
    protected static Map<String, String> getDependencies(Properties properties) {
        // LinkedHashMap keeps the dependencies in the order they are listed.
        Map<String, String> dependencies = new LinkedHashMap<>();

        String dependsOn = null;
        // The platform-specific key takes precedence; the generic project.ext.dependsOn is read
        // only when that key is absent.
        if (HardwareSupport.isWindows()) {
            dependsOn = properties.getProperty("project.ext.dependsOnWindows");
        } else if (HardwareSupport.isMac()) {
            dependsOn = properties.getProperty("project.ext.dependsOnMac");
        } else if (HardwareSupport.isLinux()) {
            dependsOn = properties.getProperty("project.ext.dependsOnLinux");
        }
        if (dependsOn == null) {
            dependsOn = properties.getProperty("project.ext.dependsOn");
        }

        if (dependsOn != null) {
            // Entries are separated by ';' and only the last two ':' parts of each are kept, so
            // "org:foo:1.2;bar:3" yields foo with 1.2 and bar with 3. An entry without ':' throws
            // ArrayIndexOutOfBoundsException.
            String[] deps = unquote(dependsOn).split(";");
            for (String dep : deps) {
                String[] split = dep.split(":");
                dependencies.put(split[split.length - 2], split[split.length - 1]); // group:name:version
            }
        }
        return dependencies;
    }

    private static String findLibraryFile(File searchPath, String projectNameVersionLib) {

        // Expects exactly the "project:version:lib" form built by resolveLibraryPaths.
        String[] split = projectNameVersionLib.split(":");
        String projectName = split[0];
        String projectVersion = split[1];
        String libName = split[2];

        // For search path /opt/native and entry foo:1.2:bar, the candidates are
        // /opt/native/foo/lib, foo/bin, foo-1.2/lib and foo-1.2/bin, checked in that order.
        File[] possibleSearchPaths = new File[]{
            new File(searchPath, projectName + "/lib"),
            new File(searchPath, projectName + "/bin"),
            new File(searchPath, projectName + "-" + projectVersion + "/lib"),
            new File(searchPath, projectName + "-" + projectVersion + "/bin"),
        };
        for (File p : possibleSearchPaths) {
            String file = findLibraryFileIn(p, libName);
            if (file != null) {
                return file;
            }
        }
        return null;
    }

    private static String findLibraryFileIn(File searchPath, String lib) {

        // always ensure a prefix if non-windows
        if (!lib.startsWith(getLibraryPrefix())) {
            lib = getLibraryPrefix() + lib;
        }
        // Exact match first: bar becomes libbar.so on Linux, libbar.dylib on macOS and bar.dll on
        // Windows.
        File file = new File(searchPath, lib + getLibrarySuffix());
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        String filter;
        // On Linux the pattern also accepts versioned names such as libbar.so.1 or libbar-2.so.
        // Elsewhere at least one character must sit between the name and the suffix, as in
        // libbar.1.dylib, and nothing may follow the suffix.
        if (HardwareSupport.isLinux()) {
            filter = "^" + lib + "[-a-z.A-Z_0-9]*" + getLibrarySuffix() + "[-a-z.A-Z_0-9]*$";
        } else {
            filter = "^" + lib + "[-a-z.A-Z_0-9]+" + getLibrarySuffix() + "$";
        }
        File[] files = searchPath.listFiles((dir, name) -> name.matches(filter));
        // listFiles returns null for a missing or unreadable directory, which is treated like an
        // empty listing.
        if (files == null || files.length < 1) {
            return null;
        }
        // order by length of name, choose shortest one
        Arrays.sort(files, (o1, o2) -> {
            // Files are ranked by name length only, so libbar.so.1 beats libbar.so.1.2.3. Names of
            // equal length keep listFiles order, which is unspecified.
            int len1 = o1.getName().length();
            int len2 = o2.getName().length();
            if (len1 == len2) {
                return 0;
            } else //noinspection ConstantValue
                if (len1 < len2) {
                    return -1;
                } else {
                    return 1;
                }
        });

        return files[0].getAbsolutePath();
    }

    private static String findFrameworkExecutable(String pLibName) {
        // Each search path is checked for <name>/Resources/Info.plist, and the first one that
        // yields CFBundleExecutable decides the result.
        for (File searchPath : getSearchPaths()) {
            File frameworkPath = new File(searchPath, pLibName);
            File infoPlist = new File(frameworkPath, "Resources/Info.plist");

            if (infoPlist.exists()) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db;
                try {
                    db = dbf.newDocumentBuilder();
                    // remove loading stuff from DTD
                    db.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes()))); // no external DTD
                    Document doc = db.parse(infoPlist);
                    Element top = doc.getDocumentElement();
                    top.normalize();
                    NodeList plist = top.getElementsByTagName("dict");
                    // Only the first dict element in document order is scanned, which in a plist
                    // is the top-level dictionary.
                    Node dict = plist.item(0);
                    NodeList children = dict.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Node node = children.item(i);
                        if ("key".equals(node.getNodeName())) {
                            // Child i+2 is read because child i+1 is, in indented XML, the
                            // whitespace text node between the key and its string element. For
                            // Foo.framework with executable Foo, this returns the absolute path of
                            // Foo.framework/Foo.
                            if ("CFBundleExecutable".equals(node.getTextContent())) {
                                // the next child node should contain the path to the framework executable
                                return new File(frameworkPath, children.item(i+2).getTextContent()).getAbsolutePath();
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse error is logged and the next search path is tried; null means no
                    // search path produced an executable.
                    log.error("Failed parsing Info.plist", e);
                }
            }
        }

        return null;
    }

    private static String unquote(final String str) {
        // Trims the value and removes one enclosing pair of matching quotes, so "  'abc'  " gives
        // abc. A mismatched pair such as 'abc" is returned trimmed but otherwise unchanged.
        if (str == null) return null;
        String result = str.trim();
        if ((result.startsWith("\"") && result.endsWith("\"")) || (result.startsWith("'") && result.endsWith("'"))) {
            return result.substring(1, result.length()-1);
        }
        return result;
    }


    // The system property lanteno.jni.library.path holds a ';'-separated list on Windows and a
    // ':'-separated list elsewhere. It defaults to ~/lanteno/native.
    protected static List<File> getSearchPaths() {
        String userHome = System.getProperty("user.home");
        String paths = System.getProperty("lanteno.jni.library.path",
                                          new File(userHome, "lanteno/native/").getAbsolutePath());
        // Lists.transform returns a lazy view, so a File is built on each access. The property is
        // re-read on every call, so a change takes effect on the next lookup.
        return Lists.transform(Arrays.asList(paths.split(HardwareSupport.isWindows() ? ";" : ":")), input -> new File(input));
    }


    private static String getLibraryPrefix() {
        String result;
        if (HardwareSupport.isWindows()) {
            result = "";
        } else {
            result = "lib";
        }
        return result;
    }

    // On any platform other than macOS, Windows or Linux, every library lookup throws here.
    private static String getLibrarySuffix() {
        String result;
        if (HardwareSupport.isMac()) {
            result = ".dylib";
        } else if (HardwareSupport.isWindows()) {
            result = ".dll";
        } else if (HardwareSupport.isLinux()) {
            result = ".so";
        } else {
            throw new RuntimeException("Unsupported platform " + HardwareSupport.platform);
        }
        return result;
    }
}
