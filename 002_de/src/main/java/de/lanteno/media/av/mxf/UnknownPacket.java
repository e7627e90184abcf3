/*
 * Keeps the raw value bytes of a packet by reading packet.length bytes, and prints them as hex in
 * toString.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.HexUtil;

public class UnknownPacket extends MxfStructure
{
    private byte[] content;

    public UnknownPacket()
    {
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        setKlvPacket( packet );

        content = packet.reader.readBytes( (int) packet.length );

        return this;
    }

    @Override
    public String toString()
    {
        return "Unknown{" +
            "content=" + HexUtil.toHex( content ) +
            ", klvPacket=" + getKlvPacket() +
            '}';
    }
}
