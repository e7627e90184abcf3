/*
 * Command-line generator that scans the de.lanteno.ffmpeg.jni package and writes headers, C
 * sources and native-image configuration into the project directory found for de.lanteno.ffmpeg.
 */
package de.lanteno.ffmpeg.jni;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class HeaderGenerator {

    public static void main(String[] args) {

        String basePackage = "de.lanteno.ffmpeg";
        CodeGenerator generator =
            CodeGenerator.forPackage(HeaderGenerator.class.getClassLoader(), "de.lanteno.ffmpeg.jni");
        File projectPath = generator.findProjectDir(basePackage);
        generator.generateInto(new File(projectPath, "src/main/headers"), new File(projectPath, "src/main/c"));
        // Configs go under src/main/resources/META-INF/native-image/de.lanteno/de.lanteno.ffmpeg
        // inside the project.
        generator.writeConfigs(
            projectPath
                .toPath()
                .resolve("src/main/resources/META-INF/native-image/de.lanteno/")
                .resolve(basePackage));
    }
}
