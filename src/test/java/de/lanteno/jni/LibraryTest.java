package de.lanteno.jni;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Library classes extend Library, which carries @NativeLibrary2(name = "jni"); the file loaded for
 * such a class must be the one its own @NativeLibrary names.
 */
class LibraryTest {

    @NativeLibrary(name = "probe")
    static class ProbeLibrary extends Library {
    }

    @Test
    void loadsTheLibraryTheClassNames() throws Exception {
        // An empty file is found but cannot be loaded, so the failure shows which file was chosen.
        Path dir = Files.createTempDirectory("native");
        Path file = Files.createDirectories(dir.resolve("jni/lib")).resolve("libprobe.so");
        Files.write(file, new byte[0]);
        String paths = System.getProperty("lanteno.jni.library.path");
        System.setProperty("lanteno.jni.library.path", paths + File.pathSeparator + dir);
        try {
            UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class,
                    () -> Library.loadLibraries(ProbeLibrary.class));
            assertTrue(error.getMessage().contains(file.toString()), error.getMessage());
        } finally {
            System.setProperty("lanteno.jni.library.path", paths);
        }
    }
}
