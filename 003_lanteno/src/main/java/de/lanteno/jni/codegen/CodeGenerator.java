/*
 * Generates C or Objective-C sources and headers for JNI binding classes and collects native-image
 * configuration entries for some of them. A generator is built from one class or from every
 * top-level class under a package, each together with its static nested classes. generateInto then
 * sorts each class by the binding type it extends and fills a binding or descriptor object with
 * the C headers it needs. It renders StringTemplate groups into a .c or .m file on the Java side
 * and, for every kind except libraries, a .h file on the native side. Struct and IntEnum classes
 * also add entries to two lists that writeConfigs writes out as JSON, so writeConfigs must run
 * after generateInto to see them.
 */
package de.lanteno.jni.codegen;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.google.common.reflect.ClassPath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.base.ClassUtils;
import de.lanteno.base.TextUtils;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativePackage;
import de.lanteno.jni.Platform;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.enums.EnumDescriptor;
import de.lanteno.jni.libraries.LibraryDescriptor;
import de.lanteno.jni.objcbinding.NSObjectBinding;
import de.lanteno.jni.pointerbinding.TypedPointerBinding;
import de.lanteno.jni.signatures.FunctionSignature;
import de.lanteno.jni.signatures.MethodSpec;
import de.lanteno.jni.signatures.TypeName;
import de.lanteno.jni.structbinding.StructBinding;
import de.lanteno.jni.objc.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.AutoIndentWriter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STErrorListener;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.Interpreter;
import org.stringtemplate.v4.misc.ObjectModelAdaptor;
import org.stringtemplate.v4.misc.STMessage;
import org.stringtemplate.v4.misc.STNoSuchPropertyException;

public class CodeGenerator {

    /**
     * Relative path, ending in a slash, of a native-image configuration folder; writeConfigs takes
     * its target directory as an argument and does not read this constant.
     */
    public static final String NATIVE_IMAGE_DIR = "src/main/resources/META-INF/native-image/de.lanteno/";

    private static final Logger log = LoggerFactory.getLogger(CodeGenerator.class);

    /**
     * Classes in generation order: for each collected class, its static nested classes come before
     * the class itself.
     */
    private final List<Class<?>> classes = new ArrayList<>();
    /**
     * Entries for jni-config-generated.json, filled by addConstructorEntry and addFromValueEntry
     * while generateInto runs; nothing clears them, so each further generateInto call appends the
     * same entries again.
     */
    private final ArrayList<FunctionSignature> jniConfig = new ArrayList<>();
    /**
     * Entries for reflect-config-generated.json; only Struct classes add one here.
     */
    private final ArrayList<FunctionSignature> reflectConfig = new ArrayList<>();
    /**
     * Null until withPackagePrefix is called; then one package segment followed by a dot.
     */
    private String packagePrefix;

    public static CodeGenerator forClass(Class<?> clazz) {
        return new CodeGenerator(clazz);
    }

    /**
     * Takes every top-level class found recursively under the package name, so a package such as
     * de.lanteno.jni also brings in classes of de.lanteno.jni.foo.
     */
    public static CodeGenerator forPackage(ClassLoader loader, String pakkage) {
        return new CodeGenerator(loader, pakkage);
    }

    private CodeGenerator(Class<?> clazz) {
        checkNotNull(clazz);
        collectClass(clazz);
    }

    private CodeGenerator(ClassLoader loader, String pakkage) {
        ClassPath classPath = null;
        try {
            // Scanning the class path can fail with IOException, which is rethrown unchecked
            // because the constructor declares no checked exceptions.
            classPath = ClassPath.from(loader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Set<ClassPath.ClassInfo> infoSet = classPath.getTopLevelClassesRecursive(pakkage);
        for (ClassPath.ClassInfo classInfo : infoSet) {
            // Each class is loaded through the scanned loader and then goes through collectClass,
            // so nested classes of every top-level class are picked up as well.
            collectClass(classInfo.load());
        }
    }

    private void collectClass(Class<?> clazz) {
        // Only direct members are looked at: getDeclaredClasses does not descend, so a static
        // class inside a nested class is not generated, and non-static inner classes are skipped.
        for (Class<?> nestedClass : clazz.getDeclaredClasses()) {
            if (Modifier.isStatic(nestedClass.getModifiers())) {
                classes.add(nestedClass);
            }
        }
        classes.add(clazz);
    }

    /**
     * Classes of a package without a NativePackage name get the subdirectory that mirrors their
     * package below the prefix: with "jni", package de.lanteno.jni.foo.bar goes to "foo/bar/".
     */
    public CodeGenerator withPackagePrefix(String prefix) {
        // A prefix containing a dot is rejected with IllegalArgumentException, because
        // packageDirOf matches the prefix as exactly one segment followed by the dot appended
        // below.
        checkArgument(prefix.indexOf('.') == -1);
        this.packagePrefix = prefix + '.';
        return this;
    }

    public File findProjectDir(String projectName) {
        // The search starts at the class-path root of the first collected class and climbs parent
        // directories until a name equals projectName; with no collected classes, get(0) throws
        // IndexOutOfBoundsException before any search.
        File projectDir = ClassUtils.getClassPathRoot(classes.get(0));
        while (projectDir != null) {
            if (projectName.equals(projectDir.getName())) {
                return projectDir;
            }
            projectDir = projectDir.getParentFile();
        }

        final String message = "projectDir [" + projectName + "] does not exist. For JNIGenerator to work, "
                               + "the project root directory name must be equal to the project name.";
        // Reached once the walk has passed the file-system root without finding a directory of
        // that name.
        throw new IllegalArgumentException(message);
    }

    /**
     * Writes sources and headers into one directory, with the same package subdirectories for
     * both.
     */
    public void generate(File genDir) {
        generateInto(genDir, genDir);
    }

    @SneakyThrows
    public void generateInto(File nativeDir, File javaDir) {
        // Both roots must already exist; only the package subdirectories below them are created
        // here.
        checkArgument(nativeDir.isDirectory(), nativeDir.getName() + " is not a directory");
        checkArgument(javaDir.isDirectory(), javaDir.getName() + " is not a directory");

        for (Class<?> clazz : classes) {
            File nativeSubDir = nativeDir;
            File javaSubDir = javaDir;
            // An empty result puts the class's files straight into the given roots; otherwise the
            // same relative path, such as av/, is created under both, which is harmless when it
            // already exists.
            String packageDir = packageDirOf(clazz);
            if (!packageDir.isEmpty()) {
                nativeSubDir = new File(nativeDir, packageDir);
                Files.createDirectories(nativeSubDir.toPath());
                javaSubDir = new File(javaDir, packageDir);
                Files.createDirectories(javaSubDir.toPath());
            }
            // The checks run in this order and the first match wins, so a class that is both a
            // Struct and an IntEnum is generated only as a struct; a class matching none of the
            // five types produces no output and no config entry.
            if (Struct.class.isAssignableFrom(clazz)) {
                generateStruct((Class<? extends Struct<?>>) clazz, nativeSubDir, javaSubDir);
                // Each struct also records a constructor taking one long in both config lists.
                addConstructorEntry(clazz);
            } else if (NSObject.class.isAssignableFrom(clazz)) {
                generateNSObject((Class<? extends NSObject>) clazz, nativeSubDir, javaSubDir);
            } else if (TypedPointer.class.isAssignableFrom(clazz)) {
                generateTypedPointer((Class<? extends TypedPointer<?>>) clazz, nativeSubDir, javaSubDir);
            } else if (IntEnum.class.isAssignableFrom(clazz)) {
                generateEnum(clazz, nativeSubDir, javaSubDir);
                // Enums add a JNI config entry naming fromValue(int) and value().
                addFromValueEntry(clazz);
            } else if (Library.class.isAssignableFrom(clazz)) {
                // Libraries produce only a .c file in the Java-side directory; nativeSubDir is
                // created for them but stays unused.
                generateLibrary((Class<? extends Library>) clazz, javaSubDir);
            }
        }
    }

    public void writeConfigs(Path npmDir) {
        // mkdirs returns true only when it actually created the directory, so the message appears
        // just when the path was new; files already inside it are overwritten below.
        if (npmDir.toFile().mkdirs()) {
            log.error("Created directory: {}", npmDir);
        }
        // HTML escaping is turned off so characters such as '<' and '>' in "<init>" are written as
        // they are rather than as Unicode escapes.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();
        writeJson(gson, jniConfig, npmDir, "jni-config-generated.json");
        writeJson(gson, reflectConfig, npmDir, "reflect-config-generated.json");
    }

    String packageDirOf(Type type) {
        if (type instanceof Class<?> clazz) {
            Package pakkage = clazz.getPackage();
            NativePackage nativePackage = pakkage.getAnnotation(NativePackage.class);
            if (nativePackage != null) {
                return TextUtils.appendIfMissing(nativePackage.name(), "/");
            }
            if (packagePrefix != null) {
                int idx = pakkage.getName().indexOf(packagePrefix);
                if (idx != -1) {
                    return pakkage.getName().substring(idx + packagePrefix.length()).replace('.', '/') + '/';
                }
            }
        }
        // One can always destroy the package structure by not annotating a class!
        return "";
    }

    private void generateStruct(Class<? extends Struct<?>> clazz, File nativeDir, File javaDir) {
        // Setup binding.
        StructBinding binding = new StructBinding(this, clazz);

        // Header dependencies.
        binding.addImport(Include.of("jni.h"));
        binding.addImport(Include.of("stdint.h"));
        binding.addImport(Include.of("stdlib.h"));
        binding.addImport(Include.of("string.h"));
        binding.addImport(Include.of("Pointer.h"));
        binding.addImport(Include.of("TypeInfo.h"));
        binding.addImport(Include.of("JNIUtil.h"));
        // When a @PlatformTargets container is present, a lone @PlatformTarget on the class is not
        // read; each target becomes an include that is #ifdef-guarded unless its platform is Any.
        PlatformTargets targets = clazz.getAnnotation(PlatformTargets.class);
        if (targets != null) {
            for (PlatformTarget target : targets.value()) {
                binding.addImport(Include.ofAnnotation(target));
            }
        } else if (clazz.isAnnotationPresent(PlatformTarget.class)) {
            binding.addImport(Include.ofAnnotation(clazz.getAnnotation(PlatformTarget.class)));
        }
        // Headers from the class's own Include, Includes and Imports annotations are added last,
        // after the fixed and platform headers.
        includesOf(clazz).forEach(binding::addImport);

        // Generate struct methods (implementation).
        STGroup templates = new STGroupFile("de/lanteno/jni/generate/templates/struct/struct.stg");
        ST structImpl = templates.getInstanceOf("struct");
        structImpl.add("struct", binding);
        // The implementation goes to javaDir and the header to nativeDir; generate passes the same
        // directory for both.
        render(structImpl, new File(javaDir, binding.getSimpleName() + ".c"));

        // Generate struct methods (interface).
        templates = new STGroupFile("de/lanteno/jni/generate/templates/struct/struct_header.stg");
        ST structHeader = templates.getInstanceOf("struct_header");
        structHeader.add("struct", binding);
        render(structHeader, new File(nativeDir, binding.getSimpleName() + ".h"));
    }

    @SneakyThrows
    private void generateNSObject(Class<? extends NSObject> clazz, File nativeDir, File javaDir) {
        // Setup binding.
        NSObjectBinding binding = new NSObjectBinding(this, clazz);

        // Header dependencies.
        binding.addImport(Include.of("jni.h"));
        binding.addImport(Include.of("stdint.h"));
        binding.addImport(Include.of("stdlib.h"));
        binding.addImport(Include.of("string.h"));
        binding.addImport(Include.of("Pointer.h"));
        binding.addImport(Include.of("TypeInfo.h"));
        binding.addImport(Include.of("JNIUtil.h"));
        // Block.h / JBlock.h are only included on MacOS.
        binding.addImport(Include.ofGuarded("Block.h", "#ifdef", Platform.MacOS.getMacro()));
        binding.addImport(Include.ofGuarded("JBlock.h", "#ifdef", Platform.MacOS.getMacro()));
        // Platform headers are chosen exactly as for structs.
        PlatformTargets targets = clazz.getAnnotation(PlatformTargets.class);
        if (targets != null) {
            for (PlatformTarget target : targets.value()) {
                binding.addImport(Include.ofAnnotation(target));
            }
        } else if (clazz.isAnnotationPresent(PlatformTarget.class)) {
            binding.addImport(Include.ofAnnotation(clazz.getAnnotation(PlatformTarget.class)));
        }
        includesOf(clazz).forEach(binding::addImport);
        // Generate nsobject methods (implementation).
        STGroup templates = new STGroupFile("de/lanteno/jni/generate/templates/nsobject/nsobject.stg");
        ST structImpl = templates.getInstanceOf("nsobject");
        structImpl.add("nsobject", binding);

        // Just put native imports into the implementation file.
        URL url = clazz.getClassLoader().getResource(clazz.getName().replace('.', '/') + ".m");
        if (url != null) {
            // Adding this after the binding was handed to the template still takes effect, because
            // the template only reads the binding when render writes it.
            binding.addDeclaration(Resources.asCharSource(url, Charsets.UTF_8).read());
        }

        // The implementation is written as .m rather than .c, unlike structs, pointers and enums.
        render(structImpl, new File(javaDir, binding.getSimpleName() + ".m"));

        // Generate nsobject methods (interface).
        templates = new STGroupFile("de/lanteno/jni/generate/templates/nsobject/nsobject_header.stg");
        ST structHeader = templates.getInstanceOf("nsobject_header");
        structHeader.add("nsobject", binding);

        render(structHeader, new File(nativeDir, binding.getSimpleName() + ".h"));
    }

    /**
     * Same steps as generateStruct, using the typed-pointer templates whose attribute is named
     * pointer.
     */
    private void generateTypedPointer(Class<? extends TypedPointer<?>> clazz, File nativeDir, File javaDir) {
        // Setup binding.
        TypedPointerBinding binding = new TypedPointerBinding(this, clazz);

        // Header dependencies.
        binding.addImport(Include.of("jni.h"));
        binding.addImport(Include.of("stdint.h"));
        binding.addImport(Include.of("stdlib.h"));
        binding.addImport(Include.of("string.h"));
        binding.addImport(Include.of("Pointer.h"));
        binding.addImport(Include.of("TypeInfo.h"));
        binding.addImport(Include.of("JNIUtil.h"));
        PlatformTargets targets = clazz.getAnnotation(PlatformTargets.class);
        if (targets != null) {
            for (PlatformTarget target : targets.value()) {
                binding.addImport(Include.ofAnnotation(target));
            }
        } else if (clazz.isAnnotationPresent(PlatformTarget.class)) {
            binding.addImport(Include.ofAnnotation(clazz.getAnnotation(PlatformTarget.class)));
        }
        includesOf(clazz).forEach(binding::addImport);

        // Generate pointer methods (implementation).
        STGroup templates = new STGroupFile("de/lanteno/jni/generate/templates/pointer/typed_pointer.stg");
        ST pointerImpl = templates.getInstanceOf("typed_pointer");
        pointerImpl.add("pointer", binding);
        render(pointerImpl, new File(javaDir, binding.getSimpleName() + ".c"));

        // Generate pointer methods (interface).
        templates = new STGroupFile("de/lanteno/jni/generate/templates/pointer/typed_pointer_header.stg");
        ST pointerHeader = templates.getInstanceOf("typed_pointer_header");
        pointerHeader.add("pointer", binding);
        render(pointerHeader, new File(nativeDir, binding.getSimpleName() + ".h"));
    }

    /**
     * Enums need fewer headers than the other kinds, with no stdint.h, Pointer.h or TypeInfo.h,
     * and the descriptor collects them as dependencies rather than imports.
     */
    private void generateEnum(Class<?> clazz, File nativeDir, File javaDir) {
        // Setup binding.
        EnumDescriptor enumDescriptor = new EnumDescriptor(this, clazz);

        // Header dependencies.
        enumDescriptor.addDependency(Include.of("jni.h"));
        enumDescriptor.addDependency(Include.of("stdlib.h"));
        enumDescriptor.addDependency(Include.of("string.h"));
        enumDescriptor.addDependency(Include.of("JNIUtil.h"));
        PlatformTargets targets = clazz.getAnnotation(PlatformTargets.class);
        if (targets != null) {
            for (PlatformTarget target : targets.value()) {
                enumDescriptor.addDependency(Include.ofAnnotation(target));
            }
        } else if (clazz.isAnnotationPresent(PlatformTarget.class)) {
            enumDescriptor.addDependency(Include.ofAnnotation(clazz.getAnnotation(PlatformTarget.class)));
        }
        includesOf(clazz).forEach(enumDescriptor::addDependency);

        // Generate enum methods (implementation).
        STGroup templates = new STGroupFile("de/lanteno/jni/generate/templates/eenum/enum.stg");
        ST enumImpl = templates.getInstanceOf("enum");
        enumImpl.add("enum", enumDescriptor);
        render(enumImpl, new File(javaDir, enumDescriptor.getSimpleName() + ".c"));

        // Generate enum methods (interface).
        templates = new STGroupFile("de/lanteno/jni/generate/templates/eenum/enum_header.stg");
        ST enumHeader = templates.getInstanceOf("enum_header");
        enumHeader.add("enum", enumDescriptor);
        render(enumHeader, new File(nativeDir, enumDescriptor.getSimpleName() + ".h"));
    }

    @SneakyThrows
    private void generateLibrary(Class<? extends Library> clazz, File javaDir) {
        // Setup binding.
        LibraryDescriptor libraryDescriptor = new LibraryDescriptor(this, clazz);

        // Header dependencies.
        libraryDescriptor.addDependency(Include.of("jni.h"));
        libraryDescriptor.addDependency(Include.of("stdint.h"));
        libraryDescriptor.addDependency(Include.of("stdlib.h"));
        libraryDescriptor.addDependency(Include.of("Pointer.h"));
        libraryDescriptor.addDependency(Include.of("TypeInfo.h"));
        libraryDescriptor.addDependency(Include.ofGuarded("Block.h", "#ifdef", Platform.MacOS.getMacro()));
        libraryDescriptor.addDependency(Include.ofGuarded("JBlock.h", "#ifdef", Platform.MacOS.getMacro()));
        libraryDescriptor.addDependency(Include.of("JNIUtil.h"));
        PlatformTargets targets = clazz.getAnnotation(PlatformTargets.class);
        if (targets != null) {
            for (PlatformTarget target : targets.value()) {
                libraryDescriptor.addDependency(Include.ofAnnotation(target));
            }
        } else if (clazz.isAnnotationPresent(PlatformTarget.class)) {
            libraryDescriptor.addDependency(Include.ofAnnotation(clazz.getAnnotation(PlatformTarget.class)));
        }
        includesOf(clazz).forEach(libraryDescriptor::addDependency);

        // Generate library implementation.
        STGroup templates = new STGroupFile("de/lanteno/jni/generate/templates/library/library.stg");
        ST libraryImpl = templates.getInstanceOf("library");
        libraryImpl.add("library", libraryDescriptor);

        File libraryFile = new File(javaDir, libraryDescriptor.getSimpleName() + ".c");
        // A hand-written C file beside the class on the class path, such as Foo.c for class Foo in
        // the same package path, is read as UTF-8 and passed to the descriptor through addImport
        // before rendering.
        URL url = clazz.getClassLoader().getResource(clazz.getName().replace('.', '/') + ".c");
        if (url != null) {
            libraryDescriptor.addImport(Resources.asCharSource(url, Charsets.UTF_8).read());
        }

        render(libraryImpl, libraryFile);
    }

    /**
     * The headers a binding class names with the Include and Includes annotations, or with Imports
     * (the older bindings' name for its headers, e.g. "libavfilter/avfilter.h").
     */
    private static List<Include> includesOf(Class<?> clazz) {
        // The annotation type is written fully qualified because this package's own Include class
        // has the same simple name.
        List<de.lanteno.jni.Include> annotations = new ArrayList<>();
        Includes includes = clazz.getAnnotation(Includes.class);
        if (includes != null) {
            // Both arrays of @Includes are taken, the value entries before the headers entries.
            annotations.addAll(List.of(includes.value()));
            annotations.addAll(List.of(includes.headers()));
        }
        if (clazz.isAnnotationPresent(de.lanteno.jni.Include.class)) {
            annotations.add(clazz.getAnnotation(de.lanteno.jni.Include.class));
        }
        List<Include> result = new ArrayList<>();
        for (de.lanteno.jni.Include include : annotations) {
            // The header attribute wins; when it is empty, value holds the header name.
            String header = include.header().isEmpty() ? include.value() : include.header();
            // Platform.Any gives a plain include; any other platform wraps it in #ifdef with that
            // platform's macro.
            result.add(include.platform() == Platform.Any ? Include.of(header)
                    : Include.ofGuarded(header, "#ifdef", include.platform().getMacro()));
        }
        Imports imports = clazz.getAnnotation(Imports.class);
        if (imports != null) {
            // @Imports entries are always unguarded and come after all Include-style headers;
            // duplicates are not removed here.
            List.of(imports.value()).forEach(header -> result.add(Include.of(header)));
        }
        return result;
    }

    @SneakyThrows
    private void render(ST template, File file) {
        // Registering for Object.class lets the fallback reach every model object that has no more
        // specific adaptor; it is repeated per render because each generate method creates new
        // groups.
        template.groupThatCreatedThisInstance.registerModelAdaptor(Object.class, new BindingAdaptor());
        // FileWriter truncates an existing file, so each run replaces the earlier output.
        try (Writer writer = new BufferedWriter(new FileWriter(file))) {
            // Template errors are only logged, not thrown, so rendering continues and the file is
            // still written with whatever output the template produced.
            template.write(new AutoIndentWriter(writer), new STErrorListener() {
                @Override
                public void compileTimeError(STMessage message) {
                    log.error("Compile-time error: {}", message);
                }

                @Override
                public void runTimeError(STMessage message) {
                    log.error("Runtime error: {}", message);
                }

                @Override
                public void IOError(STMessage message) {
                    log.error("IO error: {}", message);
                }

                @Override
                public void internalError(STMessage message) {
                    log.error("Internal error: {}", message);
                }
            });
        }
    }

    private void addConstructorEntry(Class<?> clazz) {
        // The entry names <init> with one long parameter; the JNI list gets it with a null third
        // argument, while the reflection list gets the single name SIZEOF.
        MethodSpec spec = new MethodSpec("<init>", List.of(long.class.getName()));
        TypeName typeName = new TypeName("SIZEOF");
        jniConfig.add(new FunctionSignature(clazz.getName(), List.of(spec), null));
        reflectConfig.add(new FunctionSignature(clazz.getName(), List.of(spec), List.of(typeName)));
    }

    private void addFromValueEntry(Class<?> clazz) {
        // Only the JNI list receives this entry: fromValue taking an int, and value taking no
        // arguments.
        MethodSpec fromValue = new MethodSpec("fromValue", List.of(int.class.getName()));
        MethodSpec value = new MethodSpec("value");
        jniConfig.add(new FunctionSignature(clazz.getName(), List.of(fromValue, value), null));
    }

    @SneakyThrows
    private void writeJson(Gson gson, ArrayList<FunctionSignature> list, Path npmDir, String fileName) {
        // Each call replaces the whole file with the current list; an empty list is written as [].
        try (FileWriter out = new FileWriter(npmDir.resolve(fileName).toFile())) {
            gson.toJson(list, out);
        }
    }

    /**
     * The templates also read the bindings' members that carry no get/is/has prefix, such as
     * jniFunctionName() or returnsVoid().
     */
    private static class BindingAdaptor extends ObjectModelAdaptor<Object> {
        @Override
        public synchronized Object getProperty(Interpreter interp, ST self, Object model, Object property, String propertyName) {
            try {
                return super.getProperty(interp, self, model, property, propertyName);
            } catch (STNoSuchPropertyException e) {
                try {
                    Method member = model.getClass().getMethod(propertyName);
                    // setAccessible lets the call succeed when the method is public but its
                    // declaring class is not.
                    member.setAccessible(true);
                    return member.invoke(model);
                } catch (ReflectiveOperationException notThere) {
                    throw e;
                }
            }
        }
    }

}
