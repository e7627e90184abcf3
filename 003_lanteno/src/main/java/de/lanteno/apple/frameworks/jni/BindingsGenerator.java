/*
 * Command-line entry point that runs the binding code generator over this JNI package and writes
 * headers and Objective-C sources into the project's source tree.
 */
package de.lanteno.apple.frameworks.jni;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class BindingsGenerator
{
    public static void main(String[] args) {
        String projectGroupId = "de.lanteno.apple";
        String sourcePackageName = "de.lanteno.apple.frameworks.jni";

        CodeGenerator generator = CodeGenerator.forPackage(BindingsGenerator.class.getClassLoader(), sourcePackageName);

        // The project directory is located from the group id. Every output path below is resolved
        // against it.
        var projectDir = generator.findProjectDir(projectGroupId);

        generator.generateInto(new File(projectDir, "src/main/headers"), new File(projectDir, "src/main/objc"));
        // Configs land under META-INF/native-image/de.lanteno/de.lanteno.apple.
        generator.writeConfigs(projectDir.toPath().resolve("src/main/resources/META-INF/native-image/de.lanteno/").resolve(projectGroupId));
    }
}
