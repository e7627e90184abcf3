/*
 * Wraps a native metadata table and reads it either by key or by index. Each key-based getter
 * turns its String key into UTF-8 bytes and passes them with the peer to a native lookup. Results
 * are then converted: byte arrays become UTF-8 strings and type codes become MetadataType
 * constants. Instances are built from a peer inside the package and are passed, for example, to
 * VideoDecodeJob.OutputFrameMetadata.
 */
package de.lanteno.red;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Metadata
{
    /**
     * Native address of the table; this class only reads through it and has no method that frees
     * it.
     */
    final long peer;

    Metadata(final long peer)
    {
        this.peer = peer;
    }


    public long getCount()
    {
        return MetadataCount(peer);
    }

    private static native long MetadataCount(long peer);


    /**
     * A null key reaches the native side as a null array rather than throwing here; every
     * key-based getter handles null keys the same way.
     */
    public boolean exists(final String key)
    {
        return MetadataExists(peer, key != null ? key.getBytes(UTF_8) : null);
    }

    private static native boolean MetadataExists(long peer, byte[] key);


    public String getItemKey(final long index)
    {
        byte[] key = MetadataItemKey(peer, index);
        // A null array from the native side yields null instead of an exception from the String
        // constructor.
        return (key != null) ? new String(key, UTF_8) : null;
    }

    private static native byte[] MetadataItemKey(long peer, long index);


    public int getInt(final String key)
    {
        return MetadataItemAsInt(peer, key != null ? key.getBytes(UTF_8) : null);
    }

    private static native int MetadataItemAsInt(long peer, byte[] key);


    /**
     * Index overload: an int argument such as getInt(0) widens to long and lands here, not on the
     * String overload.
     */
    public int getInt(final long index)
    {
        return MetadataItemAsInt(peer, index);
    }

    private static native int MetadataItemAsInt(long peer, long index);


    public String getString(final String key)
    {
        final byte[] value = MetadataItemAsString(peer, key != null ? key.getBytes(UTF_8) : null);
        return value != null ? new String(value, UTF_8) : null;
    }

    private static native byte[] MetadataItemAsString(long peer, byte[] key);


    public String getString(final long index)
    {
        final byte[] value = MetadataItemAsString(peer, index);
        return value != null ? new String(value, UTF_8) : null;
    }

    private static native byte[] MetadataItemAsString(long peer, long index);


    public float getFloat(String key)
    {
        return MetadataItemAsFloat(peer, key != null ? key.getBytes(UTF_8) : null);
    }

    private static native float MetadataItemAsFloat(long peer, byte[] key);


    public float getFloat(long index)
    {
        return MetadataItemAsFloat(peer, index);
    }

    private static native float MetadataItemAsFloat(long peer, long index);


    public MetadataType getType(String key)
    {
        return MetadataType.fromValue(MetadataItemType(peer, key != null ? key.getBytes(UTF_8) : null));
    }

    private static native int MetadataItemType(long peer, byte[] key);


    public MetadataType getType(long index)
    {
        return MetadataType.fromValue(MetadataItemType(peer, index));
    }

    private static native int MetadataItemType(long peer, long index);
}
