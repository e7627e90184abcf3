/*
 * run builds a java command from this JVM's java.home and class path and points the tool's log,
 * app, system, cache and temp folders into dir/storage. It then starts MediaTool with the given
 * arguments and collects stdout and stderr together in one file. After the process exits, it
 * returns the exit code and that file's text.
 */
package de.lanteno.mediatool.cli;

import de.lanteno.datastore.AppStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs de.lanteno.mediatool.MediaTool with command-line arguments in its own JVM, as bin/run starts it (the
 * command line ends with System.exit), its storage folders under the given folder.
 */
public final class MediaToolProcess {

    public final int exitCode;
    /**
     * Holds stdout and stderr together, in the order the child wrote them.
     */
    public final String output;

    private MediaToolProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static MediaToolProcess run(Path dir, String... args) throws IOException, InterruptedException {
        // createDirectories does not fail on folders that already exist, so several runs in one
        // folder share its storage.
        Path storage = Files.createDirectories(dir.resolve("storage"));
        Path system = Files.createDirectories(storage.resolve("system"));
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--enable-native-access=ALL-UNNAMED",
                "-Djava.awt.headless=true",
                "-Dlanteno.jni.library.path=" + System.getProperty("lanteno.jni.library.path"),
                "-Dlanteno.app.name=MediaTool", "-Dlanteno.oem.id=lanteno",
                "-Dlanteno.log.dir=" + storage.resolve("logs"),
                "-D" + AppStorage.APP_DIR_KEY + "=" + storage.resolve("app"),
                "-D" + AppStorage.SYSTEM_APP_DIR_KEY + "=" + system,
                "-D" + AppStorage.CACHE_DIR_KEY + "=" + storage.resolve("cache"),
                "-D" + AppStorage.TMP_DIR_KEY + "=" + storage.resolve("tmp"),
                "-cp", System.getProperty("java.class.path"),
                "de.lanteno.mediatool.MediaTool"));
        command.addAll(List.of(args));
        Path out = storage.resolve("output.txt");
        // The working folder is dir, so relative arguments such as out.mov land there. Sending
        // output to a file means the child never waits on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        // After 120 seconds the child is killed and waited for, so exitValue below does not throw
        // and returns the code of the killed process.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return new MediaToolProcess(process.exitValue(), Files.readString(out, StandardCharsets.UTF_8));
    }
}
