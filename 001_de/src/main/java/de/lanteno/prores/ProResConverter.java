/*
 * Command-line entry point that takes a source and a target path. It fails with
 * IllegalArgumentException unless both name existing directories. It then runs a code generator,
 * built for the de.lanteno.prores package with this class's loader, from the source into the
 * target.
 */
package de.lanteno.prores;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class ProResConverter {

	public static void main(String[] args) {
		File source = new File(args[0]);
		if (!source.isDirectory()) {
			throw new IllegalArgumentException(source + " does not exist or is not a directory");
		}
		File target = new File(args[1]);
		if (!target.isDirectory()) {
			throw new IllegalArgumentException(target + " does not exist or is not a directory");
		}
		CodeGenerator jg = CodeGenerator.forPackage(ProResConverter.class.getClassLoader(), "de.lanteno.prores");
		jg.generateInto(source, target);
	}

}
