package de.lanteno.cineform;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativePackage;

@NativePackage(name = "de.lanteno.cineform")
@de.lanteno.jni.NativeLibrary(name = "cineform", classes = {"com.gopro.cineform:CFHDDecoder", "com.gopro.cineform:CFHDEncoder"})
public class CFHD extends Library {

    static {
        // Runs on class initialization. Initializing a subclass such as CFHDDecoder runs this
        // first.
        register(CFHD.class);
    }

}
