/*
 * Parses an ISO media file into a tree of top-level boxes, extracts a start timecode, and turns
 * the tree into a MediaContainer description. read must run first: it fills the box list and the
 * timecode fields that buildMetadata uses later. The timecode comes either from a timecode-handler
 * track's first sample, as a frame number, or, when no such track exists, from fixed byte
 * positions in a meta track that holds an rtmd box. The find methods test the top level first,
 * then search each top-level box depth-first.
 */
package de.lanteno.media.isom;

import static de.lanteno.media.isom.BoxQuery.pathOf;

import com.google.common.base.Preconditions;

import de.lanteno.content.ByteUnit;
import de.lanteno.file.FileChannelAdapter;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.AVContainerBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.isom.boxes.FTYP;
import de.lanteno.media.isom.boxes.HandlerTypes;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.isom.boxes.STCO;
import de.lanteno.media.isom.boxes.TRAK;
import de.lanteno.media.qt.boxes.stsd.timecode.TMCD;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class MovieFile {

    private List<Box2> boxes = new ArrayList<>();

    private boolean hasTimecode;
    private int timecodeFrame;
    private String timecodeText;

    public void read(SeekableByteChannel in) {
        ByteReader reader = new ByteReader(in, (int) ByteUnit.KIBIBYTES.toBytes(16.0));
        // A zero end position and a null parent read top-level boxes until EOF. The reader is kept
        // for the timecode reads below, and the channel is left open for the caller.
        BoxReader.readBoxes(this, reader, 0, null, Box2.registry, boxes);

        TRAK timecodeTrack = findFirst2(BoxQuery.trackHandler(HandlerTypes.TIMECODE));
        if (timecodeTrack != null) {
            STCO stco = timecodeTrack.findFirst(pathOf("stco"));
            if (stco != null) {
                // Only a single-chunk track is read; its first 4 bytes are taken as the start
                // frame number.
                if (stco.getChunkCount() == 1 && stco.getChunkOffsets().length > 0) {
                    reader.seek(stco.getChunkOffsets()[0]);
                    timecodeFrame = reader.readInt();
                    hasTimecode = true;
                }
            }
        } else {
            TRAK nonDropTimecodeTrack = findFirst2(BoxQuery.trackHandler(HandlerTypes.META));
            if (nonDropTimecodeTrack != null) {
                Box2 rtmd = nonDropTimecodeTrack.findFirst(pathOf("rtmd"));
                if (rtmd != null) {
                    STCO stco = nonDropTimecodeTrack.findFirst(pathOf("stco"));
                    if (stco != null && stco.getChunkCount() > 0 && stco.getChunkOffsets().length > 0) {
                        reader.seek(stco.getChunkOffsets()[0]);
                        // The fields sit at a fixed offset into the first chunk; each one is a raw
                        // byte printed as a decimal number.
                        reader.skip(13);
                        byte hh = reader.readByte();
                        byte mm = reader.readByte();
                        byte ss = reader.readByte();
                        byte nd = reader.readByte(); // separator
                        byte ff = reader.readByte();
                        // Example: hh=1, mm=2, ss=3, nd=0, ff=4 gives "01:02:03:04"; any nonzero
                        // separator byte gives ';' in place of the last colon.
                        timecodeText = String.format("%02d:%02d:%02d%c%02d", hh, mm, ss, (nd == 0) ? ':' : ';', ff);
                        hasTimecode = true;
                    }
                }
            }
        }
    }

    public List<Box2> getBoxes() {
        return boxes;
    }

    /**
     * Returns the first matching box for the specified query. Returns {@code null} if no box matched.
     */
    @SuppressWarnings("unchecked")
    public <T extends Box2> T findFirst2(Query per) {
        // first look for direct children
        for (Box2 b : getBoxes()) {
            if (per.apply(b)) {
                return (T) b;
            }
        }
        // then make a deep search depth-first
        for (Box2 b : getBoxes()) {
            Box2 bb = b.findFirst(per);
            if (bb != null) {
                return (T) bb;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Box2> List<T> findAll(Query path) {
        List<T> list = new ArrayList<>();
        // first check children
        for (Box2 b : getBoxes()) {
            if (path.apply(b)) {
                list.add((T) b);
            }
        }
        for (Box2 b : getBoxes()) {
            // Descendant matches come after all top-level matches. The element type is chosen by
            // the caller and is not checked.
            list.addAll((List<T>) (List<?>) b.findAll(path));
        }
        return list;
    }

    public MediaContainer buildMetadata() {
        AVContainerBuilder builder = new AVContainerBuilder();
        // Each trak anywhere in the tree contributes one stream, in search order.
        List<TRAK> traks = findAll(pathOf("trak"));
        List<Stream2> tracks = new ArrayList<>();
        for (TRAK trak : traks) {
            tracks.add(trak.getTrack());
        }
        builder.setStreams(tracks);
        // file type from brands
        FTYP ftyp = findFirst2(pathOf("ftyp"));
        if (ftyp == null) {
            builder.setFormat(ContainerFormat.UNBRANDED);
        } else {
            builder.setFormat(ftyp.describe());
        }
        MVHD mvhd = findFirst2(pathOf("mvhd"));
        if (mvhd != null) {
            // The creation time is in seconds from the file's epoch; toDate maps it to Java
            // milliseconds.
            builder.setAcquisitionTimestamp(BoxReader.toDate(mvhd.getCreationTime()).getTime());
            TimeValue durationTv = TimeValue.ofRational(mvhd.getDuration(), mvhd.getTimescale());
            builder.setDuration(durationTv.convertTo(TimeBase.DEFAULT));
            // check size of top-level boxes for bitrate
            long size = 0;
            for (Box2 b : getBoxes()) {
                size += b.getSize();
            }
            if (mvhd.getDuration() != 0) {
                // Example: top-level boxes totalling 1,000,000 bytes with timescale 1000 and
                // duration 10000 (10 s) give 8,000,000 * 1000 / 10000 = 800,000 bits per second. A
                // zero duration is skipped so the division cannot fail.
                builder.setBitRate(size * 8 * mvhd.getTimescale() / mvhd.getDuration());
            }
        }
        if (hasTimecode) {
            if (timecodeText != null) {
                // The text timecode is parsed against the first video stream's frame rate; with no
                // video stream, no timecode is set.
                tracks.stream()
                        .filter(s -> MediaType.VIDEO == s.getMediaType())
                        .findFirst()
                        .ifPresent(vs -> builder.setTimecode(Timecode.parse(((VideoStream) vs).getFrameRate(), timecodeText)));
            } else {
                int frameNumber = timecodeFrame;
                TMCD tmcd = (TMCD) findFirst2(pathOf("stsd/tmcd"));
                long num = 1;
                long den = tmcd.getTimeScale();
                // One tick is 1/timescale of the tmcd sample description, and the frame number
                // read earlier is used as the tick count.
                TimeBase timescale = TimeBase.of(num, den);
                builder.setTimecode(Timecode.ofTicks(timescale, frameNumber));
            }
        }
        return builder.build();
    }

    @SneakyThrows
    public static void main(String[] args) {
        // Reads the file named by the first argument and prints every box as an indented tree on
        // standard error.
        Preconditions.checkArgument(args.length > 0, "file argument missing");
        File file = new File(args[0]);
        FileChannel c = new FileInputStream(file).getChannel();
        FileChannelAdapter is = new FileChannelAdapter(c);
        MovieFile isom = new MovieFile();
        isom.read(is);
        for (Box2 b : isom.getBoxes()) {
            printTree(b, 0);
        }

        is.close();
    }

    private static void printTree(Box2 b, int indent) {
        for (int i = 0; i < indent; i++) {
            System.err.print(" ");
        }
        // Children print two spaces deeper than their parent.
        indent += 2;
        System.err.println(b.toString());
        if (!b.getChildren().isEmpty()) {
            for (Box2 c : b.getChildren()) {
                printTree(c, indent);
            }
        }
    }
}
