/*
 * IOException subclass for volume failures, declared by MetaDataCache operations, with an optional
 * cause.
 */
package de.lanteno.volume;

import java.io.IOException;

public class VolumeIOException
        extends IOException
{
    public VolumeIOException(String message)
    {
        super(message);
    }

    public VolumeIOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
