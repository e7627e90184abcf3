/*
 * Acts as the base parser for file descriptor sets: parse loops over local tags and passes each
 * one to readTag. Subclasses override readTag to handle their own tags and call super for the
 * rest. Fields are protected so subclasses can read and print them. Unrecognised tags are skipped
 * rather than rejected, so a descriptor with extra tags still parses.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.FrameRate;

public class FileDescriptor extends UidSet implements TrackIdentified
{
    protected int trackId;
    protected FrameRate frameRate;
    protected long containerDuration;
    protected UniversalLabel essenceContainerUL;
    protected UniversalLabel codec;

    public FileDescriptor()
    {
    }

    @Override
    public MxfElement parse( final KlvPacket packet )
    {
        this.setKlvPacket( packet );
        // Ends when the reader's bitPosition reaches packet.offset plus the packet's total size.
        // Each readTag call must consume exactly one tag value for this check to land on the end.
        while ( packet.reader.bitPosition() < packet.offset + getKlvPacket().getTotalSize() )
        {
            final Tag tag = Tag.read( packet.reader );
            readTag( packet, tag );
        }

        return this;
    }

    /**
     * Called once per tag with the reader positioned at the value. Every branch, including those
     * in overrides, must read exactly tag.size bytes.
     */
    protected void readTag( KlvPacket packet, Tag tag )
    {
        switch ( tag.tag )
        {
            case 0x3001:
                Preconditions.checkState( tag.size == 8, "expected size 8, was " + tag.size );
                // Java evaluates arguments left to right, so the first 4-byte int read becomes the
                // first argument of FrameRate.of2 and the second int the second.
                this.frameRate = FrameRate.of2( packet.reader.readInt(), packet.reader.readInt() );
                break;
            case 0x3002:
                Preconditions.checkState( tag.size == 8, "expected size 8, was " + tag.size );
                this.containerDuration = packet.reader.readLong();
                break;
            case 0x3004:
                Preconditions.checkState( tag.size == 16, "expected size 16, was " + tag.size );
                this.essenceContainerUL = UniversalLabel.read( packet.reader );
                break;
            case 0x3005:
                Preconditions.checkState( tag.size == 16, "expected size 16, was " + tag.size );
                this.codec = UniversalLabel.read( packet.reader );
                break;
            case 0x3006:
                Preconditions.checkState( tag.size == 4, "expected size 4, was " + tag.size );
                trackId = packet.reader.readInt();
                break;
            case 0x3c0a:
                // The uid tag is read as a 16-byte label without a size check.
                setUid( UniversalLabel.read( packet.reader ) );
                break;
            default:
                // not interpreted: skip the value
                packet.reader.readBytes( tag.size );
                break;
        }
    }

    @Override
    public String toString()
    {
        return "" + getClass().getSimpleName() + "{" +
            "uid=" + uid +
            ", linkedTrackID=" + trackId +
            ", containerDuration=" + containerDuration +
            ", frameRate=" + frameRate +
            ", codec=" + codec +
            ", essenceContainerUL=" + essenceContainerUL +
            ", klvPacket=" + getKlvPacket() +
            '}';
    }

    @Override
    public int getTrackId()
    {
        return trackId;
    }
}
