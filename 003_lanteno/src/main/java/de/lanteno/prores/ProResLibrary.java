package de.lanteno.prores;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;

@NativeTypeMapping(name = "de.lanteno.prores")
@NativeLibrary2(name = "prores", aliases = "com.apple.prores:ProResToolbox")
public class ProResLibrary extends Library {
    static {
        // Loads the native prores library once, when this class is first initialized.
        loadLibraries(ProResLibrary.class);
    }

    // Calling this forces the static initializer above to run.
    public static void getLibraryPrefix() {
    }

}
