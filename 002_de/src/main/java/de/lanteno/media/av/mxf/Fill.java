/*
 * Parses a fill packet by reading its whole value and requiring every byte to be zero; any nonzero
 * byte throws IllegalStateException.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class Fill extends MxfStructure
{
    public Fill()
    {
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        setKlvPacket( packet );

        // packet.length is cast to int, so the whole value is read into one array.
        final byte[] bytes = packet.reader.readBytes( (int) packet.length );
        for ( byte aByte : bytes )
        {
            // sanity check. the fill bytes must be 0x00
            Preconditions.checkState( aByte == 0, "Expected 0x00, was " + aByte );
        }

        return this;
    }

    @Override
    public String toString()
    {
        return "Fill{" +
            "klvPacket=" + getKlvPacket() +
            '}';
    }
}
