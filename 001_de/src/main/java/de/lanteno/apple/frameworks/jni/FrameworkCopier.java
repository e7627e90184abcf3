/*
 * Command-line entry point that checks that its first two arguments are existing directories. It
 * then runs CodeGenerator over this package's classes with the frameworks prefix, reading from the
 * first directory and writing into the second.
 */
package de.lanteno.apple.frameworks.jni;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class FrameworkCopier {

    public static void main(String[] args) {
        final File inDir = new File(args[0]);
        if (!inDir.isDirectory()) {
            throw new IllegalArgumentException(inDir + " does not exist or is not a directory");
        }
        final File outDir = new File(args[1]);
        if (!outDir.isDirectory()) {
            throw new IllegalArgumentException(outDir + " does not exist or is not a directory");
        }
        CodeGenerator.forPackage(FrameworkCopier.class.getClassLoader(), "de.lanteno.apple.frameworks.jni")
                .withPackagePrefix("frameworks").generateInto(inDir, outDir);
    }

}
