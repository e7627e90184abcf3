/*
 * Command-line entry that runs CodeGenerator over this package, with the first argument as source
 * directory and the second as target.
 */
package de.lanteno.cineform;

import de.lanteno.jni.codegen.CodeGenerator;
import java.io.File;

public class CineformLauncher {

    public static void main(String[] args) {
        // Too few arguments throw ArrayIndexOutOfBoundsException; a path that is not an existing
        // directory throws IllegalArgumentException.
        File from = new File(args[0]);
        if (!from.isDirectory()) {
            throw new IllegalArgumentException(from + " does not exist or is not a directory");
        }

        File to = new File(args[1]);
        if (!to.isDirectory()) {
            throw new IllegalArgumentException(to + " does not exist or is not a directory");
        }

        CodeGenerator.forPackage(CineformLauncher.class.getClassLoader(), "de.lanteno.cineform").generateInto(from, to);
    }
}
