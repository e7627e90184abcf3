/*
 * Uses a BindingGenerator over the win32 binding package to write native headers, C sources and
 * native-image configuration into the project directory found for the player package.
 */
package de.lanteno.media.player.windows;

import de.lanteno.jni.generator.BindingGenerator;

import java.io.File;

public class NativeImageConfigGenerator {

  public static void generate(String[] args) {
    String projectPackageName = "de.lanteno.media.player";
    BindingGenerator configGenerator = BindingGenerator.create(
        NativeImageConfigGenerator.class.getClassLoader(),
        "de.lanteno.media.player.windows.win32");
    File dir = configGenerator.findProjectDir(projectPackageName);
    configGenerator.generateNativeSources(
        new File(dir, "src/main/windows/headers"),
        new File(dir, "src/main/windows/c"));
    // Output lands in META-INF/native-image/de.lanteno/de.lanteno.media.player under the
    // resources.
    configGenerator.generateNativeImageConfig(dir.toPath()
        .resolve("src/main/resources/META-INF/native-image/de.lanteno/")
        .resolve(projectPackageName));
  }
}
