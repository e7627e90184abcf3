package de.lanteno.ffmpeg.jni;

import de.lanteno.jni.codegen.CodeGenerator;

import java.io.File;

public class JniLoader {
	public static void main(String[] args) {
		// Expects exactly one argument, an existing directory; with no argument, args[0] throws.
		File target = new File(args[0]);
		if (!target.isDirectory()) {
			throw new IllegalArgumentException(target + " does not exist or is not a directory");
		}
		// Generates bindings for the de.lanteno.ffmpeg.jni package with the "jni" prefix.
		CodeGenerator.forPackage(JniLoader.class.getClassLoader(), "de.lanteno.ffmpeg.jni")
				.withPackagePrefix("jni")
				.generate(target);
	}
}
