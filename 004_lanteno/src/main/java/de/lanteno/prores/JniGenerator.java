/*
 * Runs JNI glue generation for the classes of this package, reading from the first argument's
 * directory and writing into the second's.
 */
package de.lanteno.prores;

import de.lanteno.jni.generator.JNIGeneratorFactory;

import java.io.File;

public class JniGenerator {

  public static void generate(String[] args) {
    File in = new File(args[0]);
    // Both arguments must name existing directories; otherwise an IllegalArgumentException stops
    // the run before any generation.
    if (!in.isDirectory()) {
      throw new IllegalArgumentException(
          in + " does not exist or is not a directory");
    }

    File out = new File(args[1]);
    if (!out.isDirectory()) {
      throw new IllegalArgumentException(
          out + " does not exist or is not a directory");
    }


    JNIGeneratorFactory.create(
            JniGenerator.class.getClassLoader(),
            "de.lanteno.prores")
        .generate(in, out);

  }

}
