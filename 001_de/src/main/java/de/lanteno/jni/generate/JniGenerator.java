/*
 * Generates C, Objective-C and header files for Java classes that bind native code. A generator is
 * built either for one class or for every top-level class under a package, and each class is
 * collected together with its static member classes. withPackagePrefix may then set how the output
 * is split into subdirectories before generate or generateTo runs. For each collected class,
 * generateTo picks a writer by the first matching supertype. The writer fills a binding with
 * include targets and ifdef guards, and render writes the StringTemplate output to disk.
 */
package de.lanteno.jni.generate;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Resources;
import com.google.common.reflect.ClassPath;
import com.google.common.reflect.ClassPath.ClassInfo;

import de.lanteno.jni.IfdefAnnotation;
import de.lanteno.jni.IfdefAnnotations;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.Library;
import de.lanteno.jni.Platform;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.generate.eenum.EnumBinding;
import de.lanteno.jni.generate.library.LibraryBinding;
import de.lanteno.jni.generate.nsobject.NSObjectBinding;
import de.lanteno.jni.pointer.PointerBinding;
import de.lanteno.jni.struct.StructBinding;
import de.lanteno.jni.objc.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.AutoIndentWriter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class JniGenerator {

    static Logger log = LoggerFactory.getLogger(JniGenerator.class);

    /**
     * Filled in the constructor, with each class's static member classes ahead of the class
     * itself, and walked in that order by generateTo.
     */
    private List<Class> classes = new ArrayList<>();
    /**
     * Null until withPackagePrefix is called and, once set, always ends with a dot; while it is
     * null, relativePackagePath returns an empty path for every class.
     */
    private String packagePrefix;

    public static JniGenerator forClass(Class clazz) {
        return new JniGenerator(clazz);
    }

    /**
     * Takes every top-level class in the named package and its subpackages, found through Guava's
     * ClassPath, and loads each one.
     */
    public static JniGenerator forPackage(ClassLoader classLoader, String prefix) {
        return new JniGenerator(classLoader, prefix);
    }

    private JniGenerator(Class clazz) {
        Preconditions.checkNotNull(clazz);
        collectClasses(clazz);
    }

    private JniGenerator(ClassLoader classLoader, String prefix) {
        ClassPath classPath;
        try {
            classPath = ClassPath.from(classLoader);
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
        for (ClassInfo info : classPath.getTopLevelClassesRecursive(prefix)) {
            collectClasses(info.load());
        }
    }

    /**
     * Takes only static classes declared directly in clazz, so non-static inner classes and
     * classes nested one level deeper get no files; the enclosing class is added last.
     */
    private void collectClasses(Class<?> clazz) {
        // static nested classes are generated alongside their enclosing class
        for (Class<?> inner : clazz.getDeclaredClasses()) {
            if (Modifier.isStatic(inner.getModifiers())) {
                classes.add(inner);
            }
        }
        classes.add(clazz);
    }

    public JniGenerator withPackagePrefix(String prefix) {
        // A dotted prefix is rejected with IllegalArgumentException, so only one package segment
        // such as "jni" is accepted; the prefix affects only generate calls made after this one,
        // and the method returns this for chaining.
        Preconditions.checkArgument(prefix.indexOf('.') == -1);
        // The trailing dot means a match needs more package after the prefix, so package
        // "de.lanteno.jni" itself gets no subdirectory.
        this.packagePrefix = prefix + '.';
        return this;
    }

    public void generate(File targetDir) {
        // Headers and sources go into the same directory.
        generateTo(targetDir, targetDir);
    }

    public void generateTo(File headers, File sources) {
        // Both targets must already exist as directories; package subdirectories below them are
        // created on demand for each class.
        Preconditions.checkArgument(headers.isDirectory(), headers.getName() + " is not a directory");
        Preconditions.checkArgument(sources.isDirectory(), sources.getName() + " is not a directory");

        for (Class clazz : classes) {
            File curSource = sources;
            File curHeader = headers;

            String packagePath = relativePackagePath(clazz);
            if (!packagePath.isEmpty()) {
                curHeader = new File(headers, packagePath);
                curHeader.mkdirs();

                curSource = new File(sources, packagePath);
                curSource.mkdirs();
            }
            // The type checks run in this order, so a class that is both a Struct and an IntEnum
            // is written only as a struct, and a class matching none of the five types produces no
            // files.
            if (Struct.class.isAssignableFrom(clazz)) {
                writeStruct(clazz, curHeader, curSource);
            } else if (NSObject.class.isAssignableFrom(clazz)) {
                writeNSObject(clazz, curHeader, curSource);
            } else if (TypedPointer.class.isAssignableFrom(clazz)) {
                writeTypedPointer(clazz, curHeader, curSource);
            } else if (IntEnum.class.isAssignableFrom(clazz)) {
                writeEnum(clazz, curHeader, curSource);
            } else if (Library.class.isAssignableFrom(clazz)) {
                // Libraries produce only a source file, so no header directory is passed.
                writeLibrary(clazz, curSource);
            }
        }
    }

    // Directory path of the class's package below the configured prefix, with trailing slash.
    String relativePackagePath(Type type) {
        // Any Type that is not a Class, such as a parameterized type, maps to the root directory.
        if (!(type instanceof Class)) {
            return "";
        }
        // The prefix is searched anywhere in the package name, and the text after its first
        // occurrence becomes the path. With prefix "jni.", package "de.lanteno.jni.foo.bar" gives
        // "foo/bar/". Without a prefix or a match, files land directly in the target directories.
        if (packagePrefix != null) {
            String pkg = ((Class) type).getPackage().getName();
            int idx = pkg.indexOf(packagePrefix);
            if (idx != -1) {
                String substr = pkg.substring(idx + packagePrefix.length());
                return substr.replace('.', '/') + '/';
            }
        }
        return "";
    }

    /**
     * Writes <SimpleName>.c to the source directory and <SimpleName>.h to the header directory
     * from the struct templates, after seeding the binding with seven fixed, unguarded include
     * targets.
     */
    private void writeStruct(Class clazz, File targetHeader, File targetSource) {
        StructBinding binding = new StructBinding(this, clazz);
        binding.addTarget(IfdefGuard.ofValue("jni.h"));
        binding.addTarget(IfdefGuard.ofValue("stdint.h"));
        binding.addTarget(IfdefGuard.ofValue("stdlib.h"));
        binding.addTarget(IfdefGuard.ofValue("string.h"));
        binding.addTarget(IfdefGuard.ofValue("Pointer.h"));
        binding.addTarget(IfdefGuard.ofValue("TypeInfo.h"));
        binding.addTarget(IfdefGuard.ofValue("JNIUtil.h"));
        // A container annotation takes precedence: each of its entries becomes a target guarded by
        // its platform's ifdef, and a single IfdefAnnotation is read only when no container is
        // present; every writer below repeats this pattern.
        IfdefAnnotations ifdefs = (IfdefAnnotations) clazz.getAnnotation(IfdefAnnotations.class);
        if (ifdefs != null) {
            for (IfdefAnnotation ifdef : ifdefs.value()) {
                binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
            }
        } else if (clazz.isAnnotationPresent(IfdefAnnotation.class)) {
            IfdefAnnotation ifdef = (IfdefAnnotation) clazz.getAnnotation(IfdefAnnotation.class);
            binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
        }

        STGroup structTemplate = new STGroupFile("de/lanteno/jni/generate/templates/struct/struct.stg");
        ST struct = structTemplate.getInstanceOf("struct");
        struct.add("struct", binding);

        // The source is rendered before the header, and both templates receive the same binding
        // under the attribute name struct.
        render(struct, new File(targetSource, binding.getSimpleName() + ".c"));

        STGroup headerTemplate = new STGroupFile("de/lanteno/jni/generate/templates/struct/struct_header.stg");
        ST header = headerTemplate.getInstanceOf("struct_header");
        header.add("struct", binding);

        render(header, new File(targetHeader, binding.getSimpleName() + ".h"));
    }

    @SneakyThrows
    private void writeNSObject(Class clazz, File targetHeader, File targetSource) {
        NSObjectBinding binding = new NSObjectBinding(this, clazz);
        binding.addTarget(IfdefGuard.ofValue("jni.h"));
        binding.addTarget(IfdefGuard.ofValue("stdint.h"));
        binding.addTarget(IfdefGuard.ofValue("stdlib.h"));
        binding.addTarget(IfdefGuard.ofValue("string.h"));
        binding.addTarget(IfdefGuard.ofValue("Pointer.h"));
        binding.addTarget(IfdefGuard.ofValue("TypeInfo.h"));
        binding.addTarget(IfdefGuard.ofValue("JNIUtil.h"));

        binding.addTarget(IfdefGuard.ofValueAndIfdef("Block.h", Platform.MacOS.getIfdef()));
        binding.addTarget(IfdefGuard.ofValueAndIfdef("JBlock.h", Platform.MacOS.getIfdef()));

        IfdefAnnotations ifdefs = (IfdefAnnotations) clazz.getAnnotation(IfdefAnnotations.class);
        if (ifdefs != null) {
            for (IfdefAnnotation ifdef : ifdefs.value()) {
                binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
            }
        } else if (clazz.isAnnotationPresent(IfdefAnnotation.class)) {
            IfdefAnnotation ifdef = (IfdefAnnotation) clazz.getAnnotation(IfdefAnnotation.class);
            binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
        }

        STGroup nsobjectTemplate = new STGroupFile("de/lanteno/jni/generate/templates/nsobject/nsobject.stg");
        ST nsobject = nsobjectTemplate.getInstanceOf("nsobject");
        nsobject.add("nsobject", binding);

        // optional hand-written Objective-C source next to the class
        String _m = clazz.getName().replace('.', '/') + ".m";
        // For a class de.lanteno.jni.Foo this looks up de/lanteno/jni/Foo.m through the class's
        // own loader, and a nested class keeps its '$', as in Outer$Inner.m; without such a
        // resource the binding's source stays unset.
        URL src = clazz.getClassLoader().getResource(_m);
        if (src != null) {
            // This runs after the binding was added to the template but before render, because
            // StringTemplate reads the binding's properties only while writing, so the source
            // still reaches the output.
            binding.setSource(Resources.asCharSource(src, Charsets.UTF_8).read());
        }

        render(nsobject, new File(targetSource, binding.getSimpleName() + ".m"));

        STGroup headerTemplate = new STGroupFile("de/lanteno/jni/generate/templates/nsobject/nsobject_header.stg");
        ST header = headerTemplate.getInstanceOf("nsobject_header");
        header.add("nsobject", binding);

        render(header, new File(targetHeader, binding.getSimpleName() + ".h"));
    }

    /**
     * Same steps as writeStruct, but with the typed_pointer templates and the binding passed as
     * the attribute pointer.
     */
    private void writeTypedPointer(Class clazz, File targetHeader, File targetSource) {
        PointerBinding binding = new PointerBinding(this, clazz);
        binding.addTarget(IfdefGuard.ofValue("jni.h"));
        binding.addTarget(IfdefGuard.ofValue("stdint.h"));
        binding.addTarget(IfdefGuard.ofValue("stdlib.h"));
        binding.addTarget(IfdefGuard.ofValue("string.h"));
        binding.addTarget(IfdefGuard.ofValue("Pointer.h"));
        binding.addTarget(IfdefGuard.ofValue("TypeInfo.h"));
        binding.addTarget(IfdefGuard.ofValue("JNIUtil.h"));
        IfdefAnnotations ifdefs = (IfdefAnnotations) clazz.getAnnotation(IfdefAnnotations.class);
        if (ifdefs != null) {
            for (IfdefAnnotation ifdef : ifdefs.value()) {
                binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
            }
        } else if (clazz.isAnnotationPresent(IfdefAnnotation.class)) {
            IfdefAnnotation ifdef = (IfdefAnnotation) clazz.getAnnotation(IfdefAnnotation.class);
            binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
        }

        STGroup pointerTemplate = new STGroupFile("de/lanteno/jni/generate/templates/pointer/typed_pointer.stg");
        ST pointer = pointerTemplate.getInstanceOf("typed_pointer");
        pointer.add("pointer", binding);

        render(pointer, new File(targetSource, binding.getSimpleName() + ".c"));

        STGroup headerTemplate = new STGroupFile("de/lanteno/jni/generate/templates/pointer/typed_pointer_header.stg");
        ST header = headerTemplate.getInstanceOf("typed_pointer_header");
        header.add("pointer", binding);

        render(header, new File(targetHeader, binding.getSimpleName() + ".h"));
    }

    /**
     * Enums get only four fixed targets, without stdint.h, Pointer.h or TypeInfo.h, followed by
     * the same ifdef handling and a .c and .h pair from the enum templates.
     */
    private void writeEnum(Class clazz, File targetHeader, File targetSource) {
        EnumBinding binding = new EnumBinding(this, clazz);
        binding.addTarget(IfdefGuard.ofValue("jni.h"));
        binding.addTarget(IfdefGuard.ofValue("stdlib.h"));
        binding.addTarget(IfdefGuard.ofValue("string.h"));
        binding.addTarget(IfdefGuard.ofValue("JNIUtil.h"));
        IfdefAnnotations ifdefs = (IfdefAnnotations) clazz.getAnnotation(IfdefAnnotations.class);
        if (ifdefs != null) {
            for (IfdefAnnotation ifdef : ifdefs.value()) {
                binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
            }
        } else if (clazz.isAnnotationPresent(IfdefAnnotation.class)) {
            IfdefAnnotation ifdef = (IfdefAnnotation) clazz.getAnnotation(IfdefAnnotation.class);
            binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
        }

        STGroup enumTemplate = new STGroupFile("de/lanteno/jni/generate/templates/eenum/enum.stg");
        ST enumum = enumTemplate.getInstanceOf("enum");
        enumum.add("enum", binding);

        render(enumum, new File(targetSource, binding.getSimpleName() + ".c"));

        STGroup headerTemplate = new STGroupFile("de/lanteno/jni/generate/templates/eenum/enum_header.stg");
        ST header = headerTemplate.getInstanceOf("enum_header");
        header.add("enum", binding);

        render(header, new File(targetHeader, binding.getSimpleName() + ".h"));
    }

    /**
     * Produces a single .c file and no header; string.h is not among its targets, and JNIUtil.h is
     * added after the two MacOS-guarded block headers rather than before them.
     */
    @SneakyThrows
    private void writeLibrary(Class clazz, File targetSource) {
        LibraryBinding binding = new LibraryBinding(this, clazz);
        binding.addTarget(IfdefGuard.ofValue("jni.h"));
        binding.addTarget(IfdefGuard.ofValue("stdint.h"));
        binding.addTarget(IfdefGuard.ofValue("stdlib.h"));
        binding.addTarget(IfdefGuard.ofValue("Pointer.h"));
        binding.addTarget(IfdefGuard.ofValue("TypeInfo.h"));

        binding.addTarget(IfdefGuard.ofValueAndIfdef("Block.h", Platform.MacOS.getIfdef()));
        binding.addTarget(IfdefGuard.ofValueAndIfdef("JBlock.h", Platform.MacOS.getIfdef()));

        binding.addTarget(IfdefGuard.ofValue("JNIUtil.h"));
        IfdefAnnotations ifdefs = (IfdefAnnotations) clazz.getAnnotation(IfdefAnnotations.class);
        if (ifdefs != null) {
            for (IfdefAnnotation ifdef : ifdefs.value()) {
                binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
            }
        } else if (clazz.isAnnotationPresent(IfdefAnnotation.class)) {
            IfdefAnnotation ifdef = (IfdefAnnotation) clazz.getAnnotation(IfdefAnnotation.class);
            binding.addTarget(IfdefGuard.ofValueAndIfdef(ifdef.value(), ifdef.platform().getIfdef()));
        }

        STGroup libTemplate = new STGroupFile("de/lanteno/jni/generate/templates/library/library.stg");
        ST header = libTemplate.getInstanceOf("library");
        header.add("library", binding);

        File file = new File(targetSource, binding.getSimpleName() + ".c");
        // optional hand-written C source next to the class
        String _c = clazz.getName().replace('.', '/') + ".c";
        // As in writeNSObject, a file named after the class, such as de/lanteno/jni/Lib.c, is read
        // as UTF-8 and handed to the binding before rendering.
        URL src = clazz.getClassLoader().getResource(_c);
        if (src != null) {
            binding.setSource(Resources.asCharSource(src, Charsets.UTF_8).read());
        }
        render(header, file);
    }

    @SneakyThrows
    private void render(ST template, File file) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            template.write(new AutoIndentWriter(writer), new GeneratorErrorListener());
        }
    }
}
