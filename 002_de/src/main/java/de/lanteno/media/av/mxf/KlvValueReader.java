/*
 * Opens a source, runs a KLV parse from offset 0 with IntValueVisitor, and returns the integer it
 * stored. The stream is closed quietly whether parsing succeeds or throws.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.content.IoSource;
import de.lanteno.content.StreamCopier;
import de.lanteno.bits.BitReader;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.xml.ws.Holder;

public class KlvValueReader
{
    /**
     * Fixed 16-byte universal label that IntValueVisitor looks up in the primer pack to learn the
     * local tag it searches for.
     */
    public static final UniversalLabel parser = UniversalLabel.read( new BitReader( ByteBuffer.wrap( new byte[] {
        0x06, 0x0E, 0x2B, 0x34, 0x01, 0x01, 0x01, 0x05, 0x04, 0x01, 0x06, 0x02, 0x01, 0x0B, 0x00, 0x00
    } ) ) );

    public static int readIntValue( final IoSource fileHandle )
    {
        final InputStream inputStream = fileHandle.openStream();
        try
        {
            CountingInputStream stream = new CountingInputStream( inputStream );
            final Holder<Integer> result = new Holder<>();
            KlvParser.parseStream( stream, 0, new IntValueVisitor( result ) );

            return result.value;
        }
        finally
        {
            StreamCopier.closeQuietly( inputStream );
        }
    }
}
