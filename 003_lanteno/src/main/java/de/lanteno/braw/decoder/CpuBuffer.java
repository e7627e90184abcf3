/*
 * Owns one block of 16-byte-aligned (or caller-chosen) native memory holding a frame in host
 * memory; dispose frees it.
 */
package de.lanteno.braw.decoder;

import de.lanteno.base.Disposable;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

class CpuBuffer implements Disposable {

    final Pointer<?> pointer;

    protected CpuBuffer(int size, int alignment) {
        this.pointer = STDLib.alignedMalloc(size, alignment);
    }

    @Override
    public void dispose() {
        STDLib.alignedFreeNullable(pointer);
    }
}
