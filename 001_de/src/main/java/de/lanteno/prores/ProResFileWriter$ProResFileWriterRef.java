package de.lanteno.prores;

import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.Include;

// @formatter:off
//typedef struct ProResFileWriter * ProResFileWriterRef ;
// @formatter:on
@Include(value = "ProResFileWriter.h")
public class ProResFileWriter$ProResFileWriterRef extends TypedPointer<ProResFileWriter$ProResFileWriterRef> {
    /**
     * Instances come only from native code, for example through createWriter. Dispose of them with
     * ProResFileWriter.release.
     */
    private ProResFileWriter$ProResFileWriterRef(long peer) {
        super(peer, ProResFileWriter$ProResFileWriterRef.class);
    }

}
