package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

/**
 * Opaque struct. No fields are exposed; instances come from the global constants in
 * ProResFileWriter or from PRSampleBufferDeallocatorCreate.
 */
@Include(value = "ProResFileWriter.h")
public class ProResFileWriter$PRSampleBufferDeallocator extends Struct<ProResFileWriter$PRSampleBufferDeallocator> {
    private ProResFileWriter$PRSampleBufferDeallocator(long peer) {
        super(peer);
    }

    @SizeOf
    private static native long SIZEOF();

    /**
     * Native struct size, read once at class initialisation.
     */
    public static final long SIZEOF = SIZEOF();
}
