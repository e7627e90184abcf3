/*
 * Adapts an InputStream to CountingReader. It keeps a running total of bytes actually delivered
 * and turns IOException into the unchecked FsException.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.content.FsException;
import de.lanteno.storage.io.CountingReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

final class CountingInputStream implements CountingReader
{
    final InputStream stream;
    private long bytesRead;

    CountingInputStream( final InputStream inputStream )
    {
        this.stream = inputStream;
    }

    @Override
    public int readByte()
    {
        try
        {
            final int b = stream.read();
            // End of stream (-1) is returned unchanged and is not counted.
            if ( b > -1 )
            {
                bytesRead++;
            }
            return b;
        }
        catch ( final IOException e )
        {
            throw new FsException( e );
        }
    }

    @Override
    public int readInto( final ByteBuffer target )
    {
        // A temporary array as large as the target's remaining space; one stream read may fill
        // only part of it.
        byte[] buffer = new byte[target.remaining()];
        try
        {
            final int read = stream.read( buffer );
            // At end of stream read is -1, so Math.max puts zero bytes into the target and the
            // count stays unchanged. Otherwise exactly the bytes read are copied.
            target.put( buffer, 0, Math.max( read, 0 ) );
            if ( read > -1 )
            {
                bytesRead += read;
            }
            return read;
        }
        catch ( final IOException e )
        {
            throw new FsException( e );
        }
    }

    @Override
    public long getBytesRead()
    {
        return bytesRead;
    }
}
