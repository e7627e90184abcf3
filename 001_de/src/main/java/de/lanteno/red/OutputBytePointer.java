package de.lanteno.red;

import de.lanteno.jni.BytePointer;

/**
 * Strictly only used to create a BytePointer wrapper for a native struct member.
 */
class OutputBytePointer extends BytePointer
{
    /**
     * Created by VideoDecodeJob.OutputBuffer() around the job's native buffer address.
     */
    OutputBytePointer(long peer)
    {
        super(peer);
    }
}
