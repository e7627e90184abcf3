/*
 * Command-line entry point that runs the JNI code generator over the de.lanteno.prores package. It
 * finds the project directory, writes headers and C sources under src/main, then writes
 * native-image configuration under META-INF resources.
 */
package de.lanteno.prores;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class NativeHeaderPacker {

    public static void main(String[] args) {
        final String basePkg = "de.lanteno.prores";
        final CodeGenerator codeGenerator = CodeGenerator.forPackage(NativeHeaderPacker.class.getClassLoader(), basePkg);
        final File projectDir = codeGenerator.findProjectDir(basePkg);

        codeGenerator.generateInto(new File(projectDir, "src/main/headers"), new File(projectDir, "src/main/c"));
        codeGenerator.writeConfigs(projectDir.toPath().resolve("src/main/resources/META-INF/native-image/de.lanteno/").resolve(basePkg));
    }
}
