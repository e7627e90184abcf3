package de.lanteno.media.player.windows;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;

@NativeLibrary(name = "player")
public class NativeLibraryLoader {

    static {
        // jawt is loaded first so it is present when the player library is loaded.
        System.loadLibrary("jawt");
        Library.load(NativeLibraryLoader.class);
    }

    static void initialize() {
        // noop, calling this triggers the static initializer
    }

}
