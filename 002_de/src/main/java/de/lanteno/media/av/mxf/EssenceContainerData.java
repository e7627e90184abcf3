/*
 * Parses an essence container data set, reading local tags until the packet end. It stores the
 * linked package Umid, the uid, and the body and index stream ids. Each tag is checked for its
 * fixed size, and any unknown tag throws IllegalStateException, so the set may contain only these
 * four tags.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

public class EssenceContainerData extends MxfMetadataSet
{
    private Umid linkedPackageUID;
    private int bodySID;
    private int indexSID;

    public EssenceContainerData()
    {
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        setKlvPacket( packet );

        while ( packet.reader.getPosition() < packet.position + packet.getTotalLength() )
        {
            final Tag tag = Tag.read( packet.reader );
            switch ( tag.tag )
            {

                case 0x2701 :
                    // The linked package is a 32-byte Umid, unlike the 16-byte labels used
                    // elsewhere.
                    Preconditions.checkState( tag.size == 32, "expected size 32, was " + tag.size );
                    linkedPackageUID = Umid.read( packet.reader );
                    break;
                case 0x3c0a :
                    Preconditions.checkState( tag.size == 16, "expected size 16, was " + tag.size );
                    setUid( UniversalLabel.read( packet.reader ) );
                    break;
                case 0x3f06 :
                    Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                    // Both stream ids are 4-byte ints and keep 0 when their tag is absent.
                    indexSID = packet.reader.readInt();
                    break;
                case 0x3f07 :
                    Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                    bodySID = packet.reader.readInt();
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
        return "EssenceContainerData{" +
            "uid=" + uid +
            ", linkedPackageUID=" + linkedPackageUID +
            ", bodySID=" + bodySID +
            ", indexSID=" + indexSID +
            ", klvPacket=" + getKlvPacket() +
            '}';
    }
}
