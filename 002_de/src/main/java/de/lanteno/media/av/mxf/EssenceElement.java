/*
 * Wraps an essence packet by recording its KLV packet only; parse reads none of the value bytes,
 * and toString shows just the packet.
 */
package de.lanteno.media.av.mxf;

public class EssenceElement extends MxfStructure
{
    public EssenceElement()
    {
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        setKlvPacket( packet );

        return this;
    }

    @Override
    public String toString()
    {
        return "EssenceElement{" +
            "klvPacket=" + getKlvPacket() +
            '}';
    }
}
