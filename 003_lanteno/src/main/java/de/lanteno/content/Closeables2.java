package de.lanteno.content;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null-safe closing of streams, channels and other resources.
 */
public final class Closeables2
{
    private static final Logger log = LoggerFactory.getLogger(Closeables2.class);

    private Closeables2() {}

    /**
     * Closes the resource; null is ignored and a failure is passed on.
     */
    public static void close(Closeable closeable) throws IOException
    {
        if (closeable != null)
        {
            closeable.close();
        }
    }

    /**
     * Closes the resource; null is ignored and a failure is only logged.
     */
    public static void closeQuietly(AutoCloseable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (Exception e)
        {
            log.warn("Failed to close {}", closeable, e);
        }
    }
}
