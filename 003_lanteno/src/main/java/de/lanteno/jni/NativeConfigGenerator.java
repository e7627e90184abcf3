/*
 * Command-line entry point that builds a CodeGenerator over the de.lanteno.jni.win32 package and
 * locates the project directory. It writes Windows headers and C sources there first, then writes
 * configuration files under META-INF/native-image.
 */
package de.lanteno.jni;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;
import java.nio.file.Path;

public class NativeConfigGenerator
{
    public static void main(String[] args)
    {
        String basePackage = "de.lanteno.jni";
        CodeGenerator codeGenerator = CodeGenerator.forPackage(NativeConfigGenerator.class.getClassLoader(), "de.lanteno.jni.win32");
        // The project directory is looked up from the base package rather than the win32
        // subpackage, and every output path hangs off it.
        File projectDir = codeGenerator.findProjectDir(basePackage);

        codeGenerator.generateInto(new File(projectDir, "src/main/windows/headers"),
                                   new File(projectDir, "src/main/windows/c"));

        // Configs go under META-INF/native-image/de.lanteno, in a folder named after the base
        // package.
        Path configPackageRoot = projectDir.toPath().resolve("src/main/resources/META-INF/native-image/de.lanteno/").resolve(basePackage);
        codeGenerator.writeConfigs(configPackageRoot);
    }
}
