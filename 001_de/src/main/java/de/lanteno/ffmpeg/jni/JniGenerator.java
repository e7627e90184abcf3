/*
 * Runs the JNI code generator over this package's binding classes. args[0] must be an existing
 * source directory and args[1] an existing target directory; otherwise an IllegalArgumentException
 * names the bad path.
 */
package de.lanteno.ffmpeg.jni;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class JniGenerator
{

    public static void generate(String[] args) {
        File sourceDir = new File(args[0]);
        if (! sourceDir.isDirectory()) {
            throw new IllegalArgumentException(sourceDir + " does not exist or is not a directory");
        }

        File target = new File(args[1]);
        if (! target.isDirectory()) {
            throw new IllegalArgumentException(target + " does not exist or is not a directory");
        }
        
        // Classes are found through this class's own loader, so the binding package must be on its
        // class path; jni is passed as the package prefix.
        CodeGenerator.forPackage(JniGenerator.class.getClassLoader(), "de.lanteno.ffmpeg.jni")
            .withPackagePrefix("jni")
            .generateInto(sourceDir, target);
    }
}
