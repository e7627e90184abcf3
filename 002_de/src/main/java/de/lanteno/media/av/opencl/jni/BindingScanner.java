/*
 * Command-line entry point that runs the binding code generator over this package's classes and
 * writes the output into a directory given as the first argument.
 */
package de.lanteno.media.av.opencl.jni;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class BindingScanner {

	public static void main(String[] args ) {
		File dest = new File (args[0]);
		// The target directory must already exist; it is not created here.
		if ( ! dest.isDirectory() ){
			throw new IllegalArgumentException(dest + " does not exist or is not a directory");
		}
		CodeGenerator.forPackage(BindingScanner.class.getClassLoader(), "de.lanteno.media.av.opencl.jni").generate(dest);
	}

}
