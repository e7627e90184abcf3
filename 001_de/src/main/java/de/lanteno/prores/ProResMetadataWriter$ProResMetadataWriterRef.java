package de.lanteno.prores;

import de.lanteno.jni.TypedPointer;
import de.lanteno.jni.Include;

@Include(value = "ProResMetadataWriter.h")
public class ProResMetadataWriter$ProResMetadataWriterRef extends TypedPointer<ProResMetadataWriter$ProResMetadataWriterRef> {

    /**
     * Private, so other Java code cannot wrap an arbitrary pointer value; the class literal tells
     * the base type which wrapper to produce.
     */
    private ProResMetadataWriter$ProResMetadataWriterRef(long pointer) {
        super(pointer, ProResMetadataWriter$ProResMetadataWriterRef.class);
    }

}
