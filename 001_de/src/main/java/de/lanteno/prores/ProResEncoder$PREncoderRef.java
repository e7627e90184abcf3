package de.lanteno.prores;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.TypedPointer;

/**
 * Opaque handle to a native encoder. It comes from PROpenEncoder and is released through
 * closeEncoder.
 */
@Includes(value = { @Include(value = "stdbool.h"), @Include(value = "ProResEncoder.h") })
public class ProResEncoder$PREncoderRef extends TypedPointer<ProResEncoder$PREncoderRef> {
    // @formatter:off
    // typedef struct _PREncoderRefS {} *PREncoderRef ;
    // @formatter:on

    private ProResEncoder$PREncoderRef(long peer) {
        super(peer, ProResEncoder$PREncoderRef.class);
    }
}
