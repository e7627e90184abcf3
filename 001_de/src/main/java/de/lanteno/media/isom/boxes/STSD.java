/*
 * Holds a track's sample descriptions as child boxes behind a 32-bit entry count. Read takes the
 * count from the stream and then parses the children through a registry that maps codec FourCCs to
 * video or audio sample entry classes. Adding a child resets the count to the number of children,
 * and write emits the stored count before the children.
 */
package de.lanteno.media.isom.boxes;

import de.lanteno.media.av.MediaType;
import de.lanteno.media.codec.MediaCodec;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxRegistry;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.FullBox;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.qt.boxes.stsd.audio.AudioSampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.MP4A;
import de.lanteno.media.qt.boxes.stsd.timecode.TMCD;
import de.lanteno.media.qt.boxes.stsd.video.AVC1;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;

import java.io.IOException;

/**
 * Sample Description Box
 */
public class STSD extends FullBox {

    public static final FourCC TYPE = FourCC.of("stsd");

    private static BoxRegistry sampleEntryRegistry = new BoxRegistry();

    static {
        // Codecs whose media type is neither video nor audio get no mapping here.
        for(MediaCodec cr : MediaCodec.values()) {
            if(cr.getType() == MediaType.VIDEO) {
                sampleEntryRegistry.register(FourCC.of(cr.getFourCc()), VideoSampleEntry.class);
            } else if(cr.getType() == MediaType.AUDIO) {
                sampleEntryRegistry.register(FourCC.of(cr.getFourCc()), AudioSampleEntry.class);
            }
        }

        // QuickTime's linear PCM entry, as the ProRes muxer writes it
        sampleEntryRegistry.register(FourCC.of("lpcm"), AudioSampleEntry.class);
        // AVC1, MP4A and TMCD are registered by class after the generic codec mappings.
        sampleEntryRegistry.register(AVC1.class);
        sampleEntryRegistry.register(MP4A.class);
        sampleEntryRegistry.register(TMCD.class);
    }

    private int entryCount;

    public STSD(MovieFile movieFile) {
        super(movieFile, TYPE);
        setSize(headerSize() + 4 /* entry count */);
    }

    public int getEntryCount() {
        return entryCount;
    }

    @Override
    public void addChild(Box2 child) {
        super.addChild(child);

        this.entryCount = getChildren().size();
    }

    @Override
    public void read(ByteReader reader) {
        super.read(reader);
        // After read, the count is the stored value, which need not match the number of children
        // parsed.
        entryCount = reader.readInt();
        readChildrenWith(reader, sampleEntryRegistry);
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(entryCount);
        writeChildren(writer);
    }
}
