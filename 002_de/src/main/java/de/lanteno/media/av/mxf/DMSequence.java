/*
 * Parses a descriptive metadata sequence set. It walks the packet's local tags until the reader
 * reaches the packet end, storing a data definition label, a framework label and the uid, each 16
 * bytes long. Any other tag throws IllegalStateException. parse only forwards to parseFields,
 * which returns the concrete type to callers that want it.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class DMSequence extends MxfMetadataSet
{
    private UniversalLabel dataDefinitionUL;
    private UniversalLabel dmFramework;

    public DMSequence()
    {
    }

    public DMSequence parseFields( final KlvPacket packet )
    {
        setKlvPacket( packet );

        while ( packet.reader.getPosition() < packet.position + packet.getTotalLength() )
        {
            final Tag tag = Tag.read( packet.reader );
            // Every accepted tag is checked for size 16 before reading, so a malformed length
            // stops parsing instead of shifting the reader away from the next tag.
            switch ( tag.tag )
            {
                case 0x0201 :
                    Preconditions.checkState( tag.size == 16, "expected size 16, was " + tag.size );
                    dataDefinitionUL = UniversalLabel.read( packet.reader );
                    break;
                case 0x3c0a :
                    Preconditions.checkState( tag.size == 16, "expected size 16, was " + tag.size );
                    setUid( UniversalLabel.read( packet.reader ) );
                    break;
                case 0x6101 :
                    Preconditions.checkState( tag.size == 16, "expected size 16, was " + tag.size );
                    this.dmFramework = UniversalLabel.read( packet.reader );
                    break;
                default :
                    throw new IllegalStateException( "unknown tag " + tag );
            }
        }

        return this;
    }

    @Override
    public String toString()
    {
        return "DMSequence{" +
            "uid=" + uid +
            ", dataDefinitionUL=" + dataDefinitionUL +
            ", dmFramework=" + dmFramework +
            ", klvPacket=" + getKlvPacket() +
            '}';
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        return parseFields( packet );
    }
}
