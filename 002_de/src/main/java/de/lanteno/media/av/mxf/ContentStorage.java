/*
 * Parses a content storage metadata set by reading local tags one after another until the reader
 * reaches the end of the KLV packet. Each tag fills the generation label, one of two label arrays,
 * or the set's uid. An unrecognised tag aborts parsing with IllegalStateException. toString prints
 * the arrays with Arrays.toString, so an array whose tag was absent shows as null.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class ContentStorage extends MxfMetadataSet
{
    private UniversalLabel generationUID;
    private UniversalLabel[] packages;
    private UniversalLabel[] essenceContainerDatas;

    public ContentStorage()
    {
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        setKlvPacket( packet );

        // The end is the packet's start position plus its total length. Each case must consume
        // exactly tag.size bytes, or the next Tag.read starts in the middle of a value.
        while ( packet.reader.getPosition() < packet.position + packet.getTotalLength() )
        {
            final Tag tag = Tag.read( packet.reader );
            switch ( tag.tag )
            {
                case 0x0102 :
                    Preconditions.checkState( tag.size == 16, "expected size 16, was " + tag.size );
                    this.generationUID = UniversalLabel.read( packet.reader );
                    break;
                case 0x1901 :
                    // A batch value starts with an item count and an item size, 8 bytes together,
                    // followed by the items.
                    final int count1901 = packet.reader.readInt();
                    final int itemSize1901 = packet.reader.readInt();
                    Preconditions.checkState( itemSize1901 == 16, "Expected size 16, was " + itemSize1901 );
                    // The count must fit in what remains of the tag after the 8-byte header. With
                    // tag.size 40, (40 - 8) / 16 = 2, so counts 0 to 2 pass. A negative or larger
                    // count is rejected before the array is allocated.
                    Preconditions.checkState( count1901 >= 0 && count1901 <= (tag.size - 8) / itemSize1901, "invalid item count " + count1901 );
                    this.packages = new UniversalLabel[count1901];
                    for ( int i = 0; i < count1901; i++ )
                    {
                        packages[i] = UniversalLabel.read( packet.reader );
                    }
                    break;
                case 0x1902 :
                    final int count1902 = packet.reader.readInt();
                    final int itemSize1902 = packet.reader.readInt();
                    Preconditions.checkState( itemSize1902 == 16, "Expected size 16, was " + itemSize1902 );
                    // Applies the same header check as the packages batch, with the same 16-byte
                    // item size.
                    Preconditions.checkState( count1902 >= 0 && count1902 <= (tag.size - 8) / itemSize1902, "invalid item count " + count1902 );
                    this.essenceContainerDatas = new UniversalLabel[count1902];
                    for ( int i = 0; i < count1902; i++ )
                    {
                        essenceContainerDatas[i] = UniversalLabel.read( packet.reader );
                    }
                    break;
                case 0x3c0a :
                    Preconditions.checkState( tag.size == 16, "Expected size 16, was " + tag.size );
                    setUid( UniversalLabel.read( packet.reader ) );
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
        return "ContentStorage{" +
            "uid=" + uid +
            ", generationUID=" + generationUID +
            ", packages=" + Arrays.toString( packages ) +
            ", essenceContainerDatas=" + Arrays.toString( essenceContainerDatas ) +
            ", klvPacket=" + getKlvPacket() +
            '}';
    }
}
