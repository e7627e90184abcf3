package de.lanteno.red;

import de.lanteno.jni.BytePointer;

/**
 * BytePointer wrapper for a native peer address.
 */
class PeerBytePointer extends BytePointer
{
    /**
     * Wraps the given native address. It is package-private, so only this package creates it.
     */
    PeerBytePointer(long peer)
    {
        super(peer);
    }
}
