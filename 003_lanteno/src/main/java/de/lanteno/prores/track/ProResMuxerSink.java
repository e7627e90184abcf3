/*
 * Writes a QuickTime movie from the upstream tracks. prepare builds the box tree (ftyp, wide, an
 * mdat, and a moov holding mvhd, one trak per video or audio track and an optional timecode trak)
 * and opens the output file. produce2 then writes the header boxes, pulls frames into the mdat
 * through the matching track writer, and writes moov last. prepare must run before produce2,
 * because produce2 uses the boxTree, fileWriter and track writers that prepare creates. The
 * timecode writer is kept out of the tracks list and writes its single sample before the pull
 * starts.
 */
package de.lanteno.prores.track;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.OutputSink;
import de.lanteno.file.FileHelper;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaOptionBuilder;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.pipeline.MuxerElement;
import de.lanteno.media.av.pipeline.StreamSettings;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.pipeline.worker.PullTask;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.isom.BoxUtils;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.IsomFile;
import de.lanteno.media.isom.boxes.FTYP;
import de.lanteno.media.isom.boxes.MDAT;
import de.lanteno.media.isom.boxes.MOOV;
import de.lanteno.media.isom.boxes.MVHD;
import de.lanteno.media.qt.boxes.WIDE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProResMuxerSink extends MuxerElement implements PullTask {

    public static final String CODEC_NAME = "Apple ProRes";

    public static final MediaOption FORMAT = new MediaOptionBuilder(CODEC_NAME, "mov", ContainerFormat.MOV, CODEC_NAME)
            .setOptions(Codec2.PRORES, Codec2.PCM_S16_LE, Codec2.PCM_S24_LE)
            .build();

    /**
     * QuickTime transform matrix in fixed point: 0x10000 is 1.0 in 16.16 for the scale entries and
     * 0x40000000 is 1.0 in 2.30 for the last, so the picture is neither scaled nor moved.
     */
    static int[] IDENTITY_MATRIX = new int[] {0x10000, 0, 0,
                                            0, 0x10000, 0,
                                            0, 0, 0x40000000};

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Video and audio writers in track-ID order; produce2 dispatches frames to them and flushes
     * and finishes each, and finishMovie takes the movie duration from them.
     */
    private final List<TrackWriter<?>> tracks = new ArrayList<>();

    private VideoTrackWriter videoTrack;

    private TimecodeTrackWriter timecodeTrack;

    /**
     * Length of the single timecode sample; it stays INVALID unless it is set, and then no
     * timecode track is made.
     */
    private final Attribute2<RationalTime> timecodeDurationOption = Attributes2.create("timecodeDuration",
            RationalTime.INVALID, false, RationalTime.class, this);

    private IsomFile boxTree;

    private BoxWriter fileWriter;

    @Override
    protected void prepare() {
        final ImmutableList<Track> filteredStreams = getFilteredStreams();
        File resultFile = FileHelper.contentToFile((ChannelSource) getOutput().getValue());
        if (getWriteOption().getValue() == OutputSink.OpenOption.OVERWRITE) {
            // Files.isWritable is false for a missing path, so a new file skips the delete and
            // only an existing writable file is removed.
            if (Files.isWritable(resultFile.toPath())) {
                try {
                    Files.delete(resultFile.toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        // Boxes are added in the order they reach the file: ftyp, wide and mdat go out in produce2
        // before any samples, and moov is written after the mdat in finishMovie.
        boxTree = new IsomFile();
        FTYP ftyp = new FTYP(boxTree);
        ftyp.setMajorBrand(BoxUtils.fourCcToInt("qt  "));
        ftyp.setCompatibleBrands(new int[] {BoxUtils.fourCcToInt("qt  ")});
        boxTree.addBox(ftyp);

        boxTree.addBox(new WIDE(boxTree));

        boxTree.addBox(new MDAT(boxTree));

        MOOV moov = new MOOV(boxTree);
        boxTree.addBox(moov);

        MVHD mvhd = new MVHD(boxTree);
        mvhd.setCreationTime(BoxUtils.toMacTime(new Date()));
        mvhd.setRate(0x10000);
        mvhd.setVolume((short)0x0100);
        mvhd.setMatrix(IDENTITY_MATRIX);
        moov.addChild(mvhd);

        // IDs are handed out in stream order starting at 1, for example video 1, audio 2 and
        // timecode 3, after which nextTrackId is 4.
        int trackId = 1;

        for (Track track : filteredStreams) {
            StreamSettings.StreamConfig streamConfig = findConfigForStream(getStreamConfigs().getValue(), track);

            switch (track.getMediaType()) {
                case VIDEO:
                    videoTrack = new VideoTrackWriter(trackId++, (de.lanteno.media.av.stream.VideoTrack) track,
                            streamConfig, boxTree);
                    tracks.add(videoTrack);
                    moov.addChild(videoTrack.getTrak());

                    // The movie timescale follows the video timebase, for example 25 for a 1/25
                    // timebase; with several video streams the last one sets it and videoTrack
                    // refers to it.
                    mvhd.setTimescale(videoTrack.getDuration().timebase.getIntDenominator());
                    break;

                case AUDIO:
                    AudioTrackWriter audioTrack = new AudioTrackWriter(trackId++,
                            (Picture) track, streamConfig, boxTree);
                    tracks.add(audioTrack);
                    moov.addChild(audioTrack.getTrak());
                    break;

                default:
                    // Streams of other types get no writer, so their frames are dropped in
                    // produce2.
                    logger.warn("Ignoring unknown stream type: " + track.getMediaType());
            }
        }

        try {
            // The stream stays open through its channel inside fileWriter, which buffers 16 KiB,
            // until dispose closes fileWriter.
            FileOutputStream fileChannel = new FileOutputStream(resultFile);
            fileWriter = new BoxWriter(fileChannel.getChannel(),
                    (int) ByteUnit.KIBIBYTES.scale(16));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        Timecode timecode = getTimecode().getValue();
        RationalTime timecodeDuration = getTimecodeDurationOption().getValue();

        // A timecode track needs a timecode, a valid duration and a video track, whose source and
        // config it reuses; without any of them the movie gets none.
        if (timecode != null && timecodeDuration != null && timecodeDuration.isValid() && videoTrack != null) {
            timecodeTrack = new TimecodeTrackWriter(trackId++, videoTrack.source, videoTrack.context,
                    boxTree, timecode, timecodeDuration);
            moov.addChild(timecodeTrack.trak);
        }

        mvhd.setNextTrackId(trackId);
    }

    @Override
    public Void produce2() {

        // ftyp and wide are written whole first; the mdat header is then opened at a 512-byte
        // alignment and stays open while samples are appended.
        writeBox((FTYP)boxTree.findBox(BoxMatchers.pathMatcher("ftyp")));

        writeBox((WIDE)boxTree.findBox(BoxMatchers.pathMatcher("wide")));

        MDAT mdat = (MDAT)boxTree.findBox(BoxMatchers.pathMatcher("mdat"));
        mdat.setAlignment(512);
        mdat.begin(fileWriter);

        Thread.currentThread().setName("ProResMuxerSink Writer");

        try {

            // The timecode sample goes into the mdat before any frame, and the video trak gets a
            // track reference to the timecode trak.
            if (timecodeTrack != null) {
                timecodeTrack.writeSamples();
                videoTrack.createTref(timecodeTrack);
            }

            tracks.forEach(TrackWriter::buildBoxes);

            // Frames come from the upstream element in the order it delivers them; the pull ends
            // once every filtered stream has sent its end of stream, or on cancel.
            Set<Track> ended = new HashSet<>();
            while (ended.size() < getFilteredStreams().size()) {
                MediaBuffer frame = produce();
                if (FlowControl.isCancel(frame)) {
                    break;
                }
                // Writers are matched by source identity, not equals; a frame whose track has no
                // writer is only released.
                Track track = frame.getExtension(Track.class);
                try {
                    if (FlowControl.isEos(frame)) {
                        ended.add(track);
                        continue;
                    }
                    tracks.stream()
                            .filter(oh -> oh.source == track)
                            .findFirst()
                            .ifPresent(oh -> oh.writeSample(frame));
                } finally {
                    // Each pulled frame is released here once, whether it was written, marked an
                    // end or failed.
                    frame.release();
                }
            }

            return null;
        } finally {
            logger.debug("WriteWorker terminating");
            // This also runs on failure, so tracks flush and finish, and moov is still written.
            tracks.forEach(TrackWriter::flush);
            tracks.forEach(TrackWriter::finish);

            finishMovie(mdat);
        }
    }

    private void finishMovie(MDAT mdat) {
        // The mdat is closed before mvhd is stamped, so moov follows it in the file.
        mdat.finish();

        MVHD mvhd = (MVHD) boxTree.findBox(BoxMatchers.pathMatcher("mvhd"));
        mvhd.setModificationTime(BoxUtils.toMacTime(new Date()));
        // Duration of the longest writer in seconds, converted to mvhd timescale ticks: 10 s at
        // timescale 25 gives 250. With no video or audio writer, orElseThrow throws
        // NoSuchElementException.
        mvhd.setDuration(tracks.stream()
                .max(Comparator.comparingDouble(t -> t.getDuration().toSeconds()))
                .orElseThrow().getDuration()
                .convertTo(TimeBase.of(1, mvhd.getTimescale())).ticks);


        MOOV moov = (MOOV) boxTree.findBox(BoxMatchers.pathMatcher("moov"));
        // the sample tables grew after they were added to the tree
        moov.updateSizes();
        writeBox(moov);
    }

    private void writeBox(Box2 box) {
        // Each box gets a fresh 16 KiB ByteWriter; flushing it pushes the bytes into fileWriter
        // before the next write.
        ByteWriter out = new ByteWriter(fileWriter, (int) ByteUnit.KIBIBYTES.scale(16));
        try {
            box.write(out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Attribute2<RationalTime> getTimecodeDurationOption() {
        return timecodeDurationOption;
    }

    @Override
    public void dispose() {
        // fileWriter is null when prepare did not get as far as opening the file; a failure on
        // close is only logged.
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                logger.error("Failed to close ISOMWriter", e);
            }
        }
    }

    public static Set<MediaOption> getFormats() {
        // A new insertion-ordered set on each call, so a caller can change it without touching
        // FORMAT.
        Set<MediaOption> formats = Sets.newLinkedHashSet();
        formats.add(FORMAT);
        return formats;
    }

    @Override
    public Object call() {
        return produce2();
    }
}
