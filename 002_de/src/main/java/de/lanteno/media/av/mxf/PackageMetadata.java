/*
 * Records a package metadata packet and checks that the reader already stands at the packet's end
 * (position plus total length). It reads nothing itself, so a mismatch throws
 * IllegalStateException showing both positions.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class PackageMetadata extends MxfStructure
{
    public PackageMetadata()
    {
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        setKlvPacket( packet );

        Preconditions.checkState( packet.reader.getPosition() == packet.position + packet.getTotalLength(), "illegal reader position, expected " + (packet.position + packet.getTotalLength()) + ", but was "
            + packet.reader.getPosition() );

        return this;
    }

    @Override
    public String toString()
    {
        return "PackageMetadata{" +
            "klvPacket=" + getKlvPacket() +
            '}';
    }
}
