/*
 * Represents one track as a box whose children are parsed on read and written after its header on
 * write, and turns that box tree into a stream description. getTrack and getMedia both look up
 * mdia/hdlr and pick a builder by handler type: getTrack feeds the container builders through
 * populateTrackInfo, and getMedia feeds the av.builder builders through populateMediaInfo. Both
 * fill the same shared data. This covers the track's position among its parent's trak boxes, the
 * time base and duration from mdhd, the FourCC and codec from the single stsd entry, and a bit
 * rate from stsz and mdhd. They then add per-type details from tkhd and the sample entry. The box
 * must have a parent that lists it among its trak children.
 */
package de.lanteno.media.isom.boxes;

import static de.lanteno.media.isom.BoxQuery.pathOf;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.TextStream;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.metadata2.DataBlock;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.BaseStreamBuilder;
import de.lanteno.media.av.container.impl.DataStreamBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.mpeg4.descriptor.DecoderConfigDescriptor;
import de.lanteno.media.mpeg4.descriptor.DecoderSpecificInfo;
import de.lanteno.media.qt.boxes.stsd.audio.AudioSampleEntry;
import de.lanteno.media.qt.boxes.stsd.audio.MP4A;
import de.lanteno.media.qt.boxes.stsd.audio.ext.ESDS;
import de.lanteno.media.qt.boxes.stsd.video.AVC1;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.AVCC;
import de.lanteno.media.qt.boxes.stsd.video.ext.AvcConfigEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Track Box
 */
public class TRAK extends Box2 {

    public static final FourCC TYPE = FourCC.of("trak");

    public TRAK(MovieFile movieFile) {
        super(movieFile, TYPE);
        setSize(headerSize());
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        super.write(writer);
        writeChildren(writer);
    }

    /**
     * Creates a specific track representation.
     *
     * @param <T>  either {@link AudioStream}, {@link VideoStream} or {@link TextStream}
     * @return the current track representation, or null if the track has no handler box
     */
    @SuppressWarnings("unchecked")
    public <T extends Stream2> T getTrack() {

        HDLR hdlr;

        if ((hdlr = (HDLR) findFirst(pathOf("mdia/hdlr"))) == null) {
            return null;
        }

        // Text and subtitle handlers both become data streams, and any other handler, timecode
        // included, is rejected.
        if (hdlr.getHandlerType() == HandlerTypes.VIDEO) {
            return (T) createVideoTrack();
        } else if (hdlr.getHandlerType() == HandlerTypes.SOUND) {
            return (T) createAudioTrack();
        } else if (hdlr.getHandlerType() == HandlerTypes.TEXT) {
            return (T) createOtherTrack();
        } else if (hdlr.getHandlerType() == HandlerTypes.SUBTITLE) {
            return (T) createOtherTrack();
        }

        throw new IllegalArgumentException("unknown stream type");
    }

    @Override
    public void read(ByteReader reader) {
        readChildren(reader);
    }

    /**
     * The same track in the library's stream form ({@link Track}), as {@code IsomFile.toMedia} reads it;
     * null when there is no mdia/hdlr. Timecode and meta tracks are data tracks.
     */
    @SuppressWarnings("unchecked")
    public <T extends Track> T getMedia() {
        HDLR hdlr = findFirst(pathOf("mdia/hdlr"));
        if (hdlr == null) {
            return null;
        }
        int type = hdlr.getHandlerType();
        if (type == HandlerTypes.VIDEO) {
            de.lanteno.media.av.builder.VideoStreamBuilder b = new de.lanteno.media.av.builder.VideoStreamBuilder();
            populateMediaInfo(b);
            // The tkhd dimensions are set first, and the sample entry's dimensions, when present,
            // replace them.
            TKHD tkhd = findFirst(pathOf("tkhd"));
            if (tkhd != null) {
                b.setWidth(tkhd.getWidth());
                b.setHeight(tkhd.getHeight());
            }
            VideoSampleEntry entry = getSampleEntry();
            if (entry != null) {
                b.setWidth(entry.getWidth());
                b.setHeight(entry.getHeight());
                AVCC avcc = entry.findFirst(pathOf("avcC"));
                if (avcc != null) {
                    // Each call of the data block wraps the avcC buffer's backing array anew, over
                    // its full length.
                    b.putExtensionType(DataBlock.class, (DataBlock) () -> ByteBuffer.wrap(avcc.getBuffer().array()));
                }
            }
            return (T) b.buildVideoStream();
        } else if (type == HandlerTypes.SOUND) {
            de.lanteno.media.av.builder.AudioStreamBuilder b = new de.lanteno.media.av.builder.AudioStreamBuilder();
            populateMediaInfo(b);
            // Because getSampleEntry uses an unchecked cast, a sound track whose entry is not an
            // AudioSampleEntry fails here with ClassCastException.
            AudioSampleEntry entry = getSampleEntry();
            if (entry != null) {
                // a version 2 entry holds channels and rate in its own fields
                boolean v2 = entry.getVersion() == 2;
                b.setChannelLayout(ChannelLayout2.fromChannelCount(v2 ? entry.getNumAudioChannels() : entry.getChannelCount()));
                b.setSampleRate(v2 ? (int) entry.getExactSampleRate() : entry.getSampleRate());
            }
            return (T) b.buildAudioStream();
        } else if (type == HandlerTypes.TIMECODE || type == HandlerTypes.META) {
            de.lanteno.media.av.builder.DataStreamBuilder b = new de.lanteno.media.av.builder.DataStreamBuilder();
            populateMediaInfo(b);
            return (T) b.buildDataStream();
        }
        throw new IllegalArgumentException("unknown stream type");
    }

    private void populateMediaInfo(StreamBuilder<?> b) {
        // The index is this box's position among the parent's trak children, found by indexOf and
        // therefore by equals. A track missing from that list fails the check.
        List<Box2> all = getParent().findAll(pathOf("trak"));
        int index = all.indexOf(this);
        Preconditions.checkArgument(index >= 0, "Could not find trak index");
        b.setIndex(index);
        MDHD mdhd = findFirst(pathOf("mdia/mdhd"));
        if (mdhd != null) {
            // The time base is one tick of 1/timescale, so timescale 48000 with duration 96000
            // gives a duration of two seconds.
            TimeBase base = TimeBase.of(1L, mdhd.getTimescale());
            b.setDuration(RationalTime.of(mdhd.getDuration(), base));
            b.setTimeBase(base);
        }
        Box2 sampleEntry = getSampleEntry();
        if (sampleEntry != null) {
            b.setFourCC(sampleEntry.getType());
            if (sampleEntry instanceof AVC1) {
                b.setCodec(Codec2.H264);
            } else if (sampleEntry instanceof MP4A) {
                b.setCodec(Codec2.AAC);
            }
        }
        STSZ stsz = findFirst(pathOf("mdia/minf/stbl/stsz"));
        // The bit rate is total sample bytes × 8 × timescale / duration, so 1,000,000 bytes at
        // timescale 1000 over duration 10000 give 800000. A zero duration skips the calculation to
        // avoid dividing by zero. The multiplication is done in long before the single division.
        if (mdhd != null && stsz != null && mdhd.getDuration() != 0) {
            // When the common sample size is nonzero, that size times the sample count replaces
            // summing the per-sample table.
            long size = stsz.getSampleSize() != 0 ? (long) stsz.getSampleSize() * stsz.getSampleCount()
                    : java.util.Arrays.stream(stsz.getEntrySizes()).asLongStream().sum();
            b.setBitRate(size * 8L * mdhd.getTimescale() / mdhd.getDuration());
        }
    }

    /**
     * Builds the getTrack video stream, taking dimensions from tkhd and then from the sample entry
     * if there is one. An avcC child adds its raw bytes and, when it holds exactly one parameter
     * set, that set's parsed form.
     */
    private VideoStream createVideoTrack() {

        VideoStreamBuilder b = new VideoStreamBuilder();
        populateTrackInfo(b);

        TKHD tkhd = (TKHD) findFirst(pathOf("tkhd"));

        if (tkhd != null) {
            b.setWidth(tkhd.getWidth());
            b.setHeight(tkhd.getHeight());
        }

        VideoSampleEntry entry;

        if ((entry = getSampleEntry()) != null) {
            b.setWidth(entry.getWidth());
            b.setHeight(entry.getHeight());

            AVCC avcc;

            if ((avcc = (AVCC) entry.findFirst(pathOf("avcC"))) != null) {
                b.addExtensionType(DataBlock.class, (DataBlock) () -> ByteBuffer.wrap(avcc.getBuffer().array()));

                AvcConfigEntry[] res = avcc.getParameterSets();

                // With zero or several parameter sets, no parameter set info is set.
                if(res.length == 1) {
                    b.setParameterSetInfo(res[0].parse());
                }
            }
        }

        return b.buildVideoStream();
    }

    /**
     * Builds the getTrack audio stream, taking channels and rate from getChannelCount and
     * getSampleRate for every entry version. The decoder-specific info is reached through esds,
     * its descriptor and the decoder config, and a null at any step leaves the extension unset.
     */
    private AudioStream createAudioTrack() {

        AudioStreamBuilder b = new AudioStreamBuilder();
        populateTrackInfo(b);

        AudioSampleEntry entry;

        if ((entry = getSampleEntry()) != null) {

            b.setChannelLayout(ChannelLayouts.forChannelCount(entry.getChannelCount()));
            b.setSampleRate(entry.getSampleRate());

            ESDS esds;

            if ((esds = (ESDS) entry.findFirst(pathOf("esds"))) != null) {

                DecoderConfigDescriptor dc;

                if ((dc = esds.getDescriptor().getDecoderConfig()) != null) {

                    DecoderSpecificInfo dcsi;

                    if ((dcsi = dc.getDecoderSpecificInfo()) != null) {
                        b.addExtensionType(DataBlock.class, (DataBlock) () -> ByteBuffer.wrap(dcsi.getData()));
                    }
                }
            }
        }

        return b.buildAudioStream();
    }

    /**
     * Text and subtitle tracks carry only the shared track info.
     */
    private TextStream createOtherTrack() {

        DataStreamBuilder b = new DataStreamBuilder();
        populateTrackInfo(b);

        return b.buildDataStream();
    }

    /**
     * Fills the same shared data as populateMediaInfo, but for the container builders. Here the
     * duration is a TimeValue rather than a RationalTime, and the index is found by a loop that
     * compares with equals.
     */
    private void populateTrackInfo(BaseStreamBuilder b) {

        List<Box2> all = getParent().findAll(pathOf("trak"));

        boolean found = false;

        for (int index = 0; index < all.size(); index++) {
            if (all.get(index).equals(this)) {
                b.setIndex(index);
                found = true;
                break;
            }
        }

        Preconditions.checkArgument(found, "Could not find trak index");

        MDHD mdhd;

        if ((mdhd = (MDHD) findFirst(pathOf("mdia/mdhd"))) != null) {
            TimeBase base = TimeBase.of(1L, mdhd.getTimescale());
            b.setDuration(TimeValue.of(mdhd.getDuration(), base));
            b.setTimeBase(base);
        }

        Box2 sampleEntry;

        if ((sampleEntry = getSampleEntry()) != null) {
            b.setFourCC(sampleEntry.getType());

            if (sampleEntry instanceof AVC1) {
                b.setCodec(Codec2.H264);
            } else if (sampleEntry instanceof MP4A) {
                b.setCodec(Codec2.AAC);
            }
        }

        STSZ stsz = (STSZ) findFirst(pathOf("mdia/minf/stbl/stsz"));

        // Uses the same bit-rate rule as populateMediaInfo (byte total × 8 × timescale / duration)
        // and skips it for a zero duration.
        if (mdhd != null && stsz != null && mdhd.getDuration() != 0) {

            long size = 0;

            if (stsz.getSampleSize() == 0) {
                int[] a = stsz.getEntrySizes();

                // The sum is a long, so many large int sizes add up without overflow.
                for (int i = 0; i < a.length; i++) {
                    size += a[i];
                }
            } else {
                size = (long) stsz.getSampleSize() * stsz.getSampleCount();
            }

            b.setBitRate(size * 8L * mdhd.getTimescale() / mdhd.getDuration());
        }
    }

    /**
     * Returns the only child of mdia/minf/stbl/stsd, cast to whatever type the caller assigns it
     * to, or null when there is no stsd. More than one entry is rejected, and an stsd with no
     * children makes children.get(0) throw IndexOutOfBoundsException.
     */
    @SuppressWarnings("unchecked")
    private <T extends Box2> T getSampleEntry() {

        STSD stsd;

        if ((stsd = (STSD) findFirst(pathOf("mdia/minf/stbl/stsd"))) != null) {
            List<Box2> children = stsd.getChildren();

            if (children.size() > 1) {
                throw new IllegalArgumentException("streams with more than one " +
                        "sample description entry currently unsupported");
            }

            return (T) children.get(0);
        }

        return null;
    }
}
