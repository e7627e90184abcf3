/*
 * Loads the native ARRIRAW libraries named in the annotation once, when the class is first
 * initialized. CodexHDE extends this class, so initializing CodexHDE runs this loading first.
 */
package de.lanteno.arriraw;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeLibrary2(
    name = "arriraw",
    aliases = {
        "com.arriraw:codexhdedecoder",
        "com.arriraw:cudart",
        "com.arriraw:ArriRawSDK",
        "com.arriraw:ARRIRAW_SDK"
    }
)
@NativeTypeMapping(name = "de.lanteno.arriraw")
public class ArriRawLibrary {

    private static final Logger LOG = LoggerFactory.getLogger(ArriRawLibrary.class);

    private static Error loadError = null;

    static {
        try {
            Library.loadLibraries(ArriRawLibrary.class);
        } catch (Error err) {
            loadError = err;
            LOG.warn("Failed to load ArriSDK library. Please check if the OpenGL dependency is available on your system [{}]", err.getMessage());
        }
    }

    /**
     * Whether the library can be used; currently always false.
     */
    public static boolean isAvailable() {
        return false;
    }
}
