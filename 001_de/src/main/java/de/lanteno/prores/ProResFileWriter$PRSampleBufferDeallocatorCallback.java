package de.lanteno.prores;

import de.lanteno.jni.FunctionPointer;

// @formatter:off
//typedef void (*PRFreeMemoryFunction)(const void * baseAddress, void * refCon);
// @formatter:on
@FunctionPointer
public interface ProResFileWriter$PRSampleBufferDeallocatorCallback {
    /**
     * Both C pointers arrive as raw long addresses: the sample data's base address and the refCon
     * value.
     */
    void freeMemory(long baseAddress, long refCon);
}
