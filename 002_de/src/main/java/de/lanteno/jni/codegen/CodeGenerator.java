/*
 * Generates C source and header files from Java classes using StringTemplate groups loaded from
 * the class path. A generator is built either from one class or from every top-level class found
 * under a package through a class loader. Both routes add each class together with its static
 * nested classes to one list. withPrefix optionally maps packages to output subdirectories.
 * generate then sends each class, by supertype, to one of four builders; each builder fills an
 * info object with include names, adds any Imports annotation values and renders templates through
 * write.
 */
package de.lanteno.jni.codegen;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Resources;
import com.google.common.reflect.ClassPath;
import com.google.common.reflect.ClassPath.ClassInfo;

import de.lanteno.jni.Imports;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.enums.EnumInfo;
import de.lanteno.jni.natives.NativeClass;
import de.lanteno.jni.callbacks.CallbackInfo;
import de.lanteno.jni.structs.StructInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Modifier;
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

public class CodeGenerator {

    static Logger log = LoggerFactory.getLogger(CodeGenerator.class);

    /**
     * Filled only by the constructors: for each collected class, its static nested classes come
     * first and the class itself follows.
     */
    private List<Class> classes = new ArrayList<Class>();

    /**
     * Null until withPrefix is called; once set it holds the prefix with a trailing dot appended.
     */
    private String packagePrefix;

    public static CodeGenerator forClass(Class clazz) {
        return new CodeGenerator(clazz);
    }

    public static CodeGenerator forPackage(ClassLoader loader, String packageName) {
        return new CodeGenerator(loader, packageName);
    }

    private CodeGenerator(Class clazz) {
        // A null class fails here with NullPointerException rather than later, inside
        // collectClasses.
        Preconditions.checkNotNull(clazz);
        collectClasses(clazz);
    }

    private CodeGenerator(ClassLoader loader, String packageName) {
        ClassPath classPath;

        try {
            // A failure to scan the class path is rethrown unchecked, so the factory method
            // declares no IOException.
            classPath = ClassPath.from(loader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The scan covers subpackages but returns only top-level classes, so nested classes are
        // reached only through collectClasses.
        for (ClassInfo info : classPath.getTopLevelClassesRecursive(packageName)) {
            collectClasses(info.load());
        }
    }

    private void collectClasses(final Class<?> clazz) {
        // Only directly declared static member classes are collected; non-static inner classes and
        // deeper nesting levels are not visited.
        for (Class clazzz : clazz.getDeclaredClasses()) {
            Class inner = clazzz;
            if (Modifier.isStatic(inner.getModifiers())) {
                classes.add(inner);
            }
        }

        classes.add(clazz);
    }

    public CodeGenerator withPrefix(String prefix) {
        // A prefix containing a dot is rejected with IllegalArgumentException, so it must be a
        // single package segment such as "jni".
        Preconditions.checkArgument(prefix.indexOf('.') == -1);
        packagePrefix = prefix + ".";

        return this;
    }

    public void generate(File dir) {
        // The target must already exist as a directory; only the package subdirectories below it
        // are created.
        Preconditions.checkArgument(dir.isDirectory(), dir.getName() + " is not a directory");

        for (Class clazz : classes) {
            // Without a prefix, or when the package does not contain it, the class's files go
            // straight into dir.
            File outputDir = dir;

            if (packagePrefix != null) {
                String packageName = clazz.getPackage().getName();

                // Matches anywhere in the name, e.g. prefix "jni" and package
                // "de.lanteno.jni.foo.bar" give dir/foo/bar; a package equal to "de.lanteno.jni"
                // has no trailing dot, so its files go straight into dir.
                int offset = packageName.indexOf(packagePrefix);
                if (offset != -1) {
                    String packagePath = packageName.substring(offset
                            + packagePrefix.length()).replace('.', File.separatorChar);
                    outputDir = new File(outputDir, packagePath);
                    // The directory is created before any writing, because the FileWriter in write
                    // cannot create missing parent directories.
                    outputDir.mkdirs();
                }
            }

            // The checks run in this order, so a class that is assignable to more than one of
            // these types is handled only by the first match, and a class that matches none
            // produces no files.
            if (Struct.class.isAssignableFrom(clazz)) {
                generateStruct(clazz, outputDir);
            } else if (TypedPointer.class.isAssignableFrom(clazz)) {
                generateTypedPointer(clazz, outputDir);
            } else if (IntEnum.class.isAssignableFrom(clazz)) {
                generateEnum(clazz, outputDir);
            } else if (NativeLoader.class.isAssignableFrom(clazz)) {
                generateLibrary(clazz, outputDir);
            }

        }
    }

    private void generateStruct(Class clazz, File dir) {
        // The fixed includes are added first and the Imports values after them, so annotation
        // names follow the defaults.
        StructInfo info = new StructInfo(clazz);
        info.addName("jni.h");
        info.addName("stdlib.h");
        info.addName("string.h");
        info.addName("Pointer.h");
        info.addName("TypeInfo.h");

        Imports annotation = (Imports) clazz.getAnnotation(Imports.class);
        if (annotation != null) {
            for (String n : annotation.value()) {
                info.addName(n);
            }
        }

        // The .c and .h files come from separate template groups, and both receive the same
        // StructInfo under the attribute name "struct".
        STGroup group = new STGroupFile(
                "de/lanteno/jni/generate/templates/struct/struct.stg");
        ST template = group.getInstanceOf("struct");
        template.add("struct", info);
        // Both files take their base name from info.getSimpleName(), and FileWriter overwrites an
        // existing file with that name.
        write(template, new File(dir, info.getSimpleName() + ".c"));

        group = new STGroupFile(
                "de/lanteno/jni/generate/templates/struct/struct_header.stg");
        template = group.getInstanceOf("struct_header");
        template.add("struct", info);
        write(template, new File(dir, info.getSimpleName() + ".h"));
    }

    private void generateTypedPointer(Class clazz, File dir) {
        // Typed pointers are described by a CallbackInfo, which is passed to both templates under
        // the attribute name "pointer".
        CallbackInfo info = new CallbackInfo(clazz);
        info.addName("jni.h");
        info.addName("stdlib.h");
        info.addName("string.h");
        info.addName("Pointer.h");
        info.addName("TypeInfo.h");

        Imports annotation = (Imports) clazz.getAnnotation(Imports.class);
        if (annotation != null) {
            for (String n : annotation.value()) {
                info.addName(n);
            }
        }

        STGroup group = new STGroupFile(
                "de/lanteno/jni/generate/templates/pointer/typed_pointer.stg");
        ST template = group.getInstanceOf("typed_pointer");
        template.add("pointer", info);
        write(template, new File(dir, info.getSimpleName() + ".c"));

        group = new STGroupFile(
                "de/lanteno/jni/generate/templates/pointer/typed_pointer_header.stg");
        template = group.getInstanceOf("typed_pointer_header");
        template.add("pointer", info);
        write(template, new File(dir, info.getSimpleName() + ".h"));
    }

    private void generateEnum(Class clazz, File dir) {
        // Unlike the struct and pointer builders, enums get no Pointer.h or TypeInfo.h include.
        EnumInfo info = new EnumInfo(clazz);
        info.addName("jni.h");
        info.addName("stdlib.h");
        info.addName("string.h");

        Imports annotation = (Imports) clazz.getAnnotation(Imports.class);
        if (annotation != null) {
            for (String n : annotation.value()) {
                info.addName(n);
            }
        }

        STGroup group = new STGroupFile(
                "de/lanteno/jni/generate/templates/eenum/enum.stg");
        ST template = group.getInstanceOf("enum");
        template.add("enum", info);
        write(template, new File(dir, info.getSimpleName() + ".c"));

        group = new STGroupFile(
                "de/lanteno/jni/generate/templates/eenum/enum_header.stg");
        template = group.getInstanceOf("enum_header");
        template.add("enum", info);
        write(template, new File(dir, info.getSimpleName() + ".h"));
    }

    /**
     * SneakyThrows lets the IOException from reading the extra C resource escape without a throws
     * clause.
     */
    @SneakyThrows
    private void generateLibrary(Class clazz, File dir) {
        // Libraries get only a .c file; no header template is rendered here.
        NativeClass info = new NativeClass(clazz);
        info.addName("jni.h");
        info.addName("stdlib.h");
        info.addName("Pointer.h");
        info.addName("TypeInfo.h");
        info.addName("Block.h");
        info.addName("JBlock.h");
        info.addName("JNIUtil.h");

        Imports annotation = (Imports) clazz.getAnnotation(Imports.class);
        if (annotation != null) {
            for (String n : annotation.value()) {
                info.addName(n);
            }
        }

        STGroup group = new STGroupFile(
                "de/lanteno/jni/generate/templates/library/library.stg");
        ST template = group.getInstanceOf("library");
        template.add("library", info);

        File cFile = new File(dir, info.getSimpleName() + ".c");
        // Hand-written C code next to the class is merged into the generated library
        URL url = clazz.getClassLoader().getResource(
                clazz.getName().replace('.', '/') + ".c");
        if (url != null) {
            // The whole resource is read as UTF-8 and added to info before write renders the
            // template, so the extra code appears in the output even though the template was
            // filled earlier.
            String additional = Resources.asCharSource(url, Charsets.UTF_8).read();
            info.addOrderedName(additional);
        }

        write(template, cFile);
    }

    @SneakyThrows
    private void write(ST template, File file) {
        // FileWriter uses the platform default charset, and the writer is closed in finally even
        // if rendering throws.
        Writer writer = new BufferedWriter(new FileWriter(file));

        try {
            // StringTemplate reports template errors to the LoggingErrorListener, and
            // AutoIndentWriter keeps the template's indentation in the output.
            template.write(new AutoIndentWriter(writer),
                    new LoggingErrorListener());
        } finally {
            writer.close();
        }
    }
}
