/*
 * Prints metadata for each input file. It demuxes the file with FFmpeg and prints the container
 * metadata as pretty XML. For MP4 or QuickTime files it also reads the box structure to report the
 * moov position, the colr values and the compressor name. Buffers are pulled through a small
 * pipeline and held until the finally block, which disposes the pipeline and releases them for
 * each input.
 */
package de.lanteno.mediatool.cli.command;

import de.lanteno.base.Disposables;
import de.lanteno.content.IoSource;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.i.version.MediaXmlConverter;
import de.lanteno.media.isom.Box2;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.boxes.MOOV;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.COLR;
import de.lanteno.mediatool.cli.OptionsQualifier;
import de.lanteno.xml.XmlElements;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.util.Iterator;

import javax.inject.Inject;

@SuppressWarnings("unused")
public class MetadataCommand implements Runnable {
    /**
     * Prefix for the lines of the additional box report.
     */
    public static final String indent = "  ";

    @Inject
    @OptionsQualifier
	private MetadataOptions options;

    @Override
    public void run() {
        try {
            for (IoSource input : options.inputFiles) {
                System.out.println("Input " + input.toUri());

                // A demuxer is created for every input, before its content type is checked.
                PipelineNode root = FfmpegDemuxer.create(input);
                // These start as null so the finally block can clean up whatever was actually set
                // for this input.
                AVPipelineImpl pipeline = null;
                MediaBuffer videoBuffer = null;
                MediaBuffer audioBuffer = null;
                try {
                    de.lanteno.content.MediaType mediaType = input.getContentType().getMediaType();
                    // Only audio or video content gets analysed; for any other input, just the
                    // "Input" line is printed.
                    if ((mediaType == de.lanteno.content.MediaType.AUDIO) || (mediaType == de.lanteno.content.MediaType.VIDEO)) {
                        MediaContainer container = root.getDescriptor();
                        System.out.println();
                        System.out.println("Parsed metadata:");
                        System.out.println();
                        System.out.println(XmlElements.toPrettyString(new MediaXmlConverter().containerMetadataElement(container)));

                        VideoStream mainVideoStream = container.getMainVideoStream();
                        AudioStream mainAudioStream = container.getMainAudioStream();

                        // The demuxer feeds a PipelineBuffers sink, and its iterator yields the
                        // decoded-side buffers in arrival order.
                        PipelineBuilder builder = new PipelineBuilder();
                        builder.addElement(root);
                        PipelineBuffers buffers = new PipelineBuffers();
                        builder.addElement(buffers);
                        pipeline = builder.build();
                        Iterator<MediaBuffer> iterator = buffers.iterator();
                        // Runs only when the container has both a main video and a main audio
                        // stream, and stops at the first video buffer. At most one audio buffer is
                        // kept; every other buffer is released at once so the pipeline is not held
                        // up.
                        while ((videoBuffer == null)
                                && (mainVideoStream != null)
                                && (videoBuffer == null)
                                && (mainAudioStream != null)
                                && iterator.hasNext()) {
                            MediaBuffer b = iterator.next();
                            if ((videoBuffer == null) && b.getMediaType().equals(MediaType.VIDEO)) {
                                videoBuffer = b;
                            }
                            else if ((audioBuffer == null) && b.getMediaType().equals(MediaType.AUDIO)) {
                                audioBuffer = b;
                            }
                            else {
                                b.release();
                            }
                        }

                        ContainerFormat attributes = container.getFormat();
                        // Box-level details are read only for MP4 and QuickTime containers.
                        if (attributes.equals(ContainerFormat.MP4) || attributes.equals(ContainerFormat.QUICKTIME)) {
                            System.out.println();
                            System.out.println("Additional iso base container info:");
                            System.out.println();
                            // MovieFile.read needs a SeekableByteChannel, so openChannel must
                            // return one or the cast throws ClassCastException, which the outer
                            // catch wraps. The try-with-resources block closes the channel.
                            try (ReadableByteChannel inputChannel = input.openChannel()) {
                                MovieFile mediaFile = new MovieFile();
                                mediaFile.read((SeekableByteChannel) inputChannel);
                                MOOV moov = (MOOV) mediaFile.findFirst2(b -> b instanceof MOOV);
                                if (moov != null) {
                                    // Adds up the sizes of the boxes that getBoxes lists before
                                    // moov: boxes of 32 and 1000 bytes ahead of it give position
                                    // 1032.
                                    long pos = 0;
                                    for (Box2 b : mediaFile.getBoxes()) {
                                        if (b == moov) {
                                            break;
                                        }
                                        pos += b.getSize();
                                    }
                                    System.out.println(indent + "Moov atom found at position " + pos + ", size " + moov.getSize());
                                }
                                else {
                                    System.out.println(indent + "No moov atom found");
                                }
                                // Takes the first COLR box the search finds; its three values are
                                // printed as raw index numbers.
                                COLR ventry = (COLR) mediaFile.findFirst2(b -> b instanceof COLR);
                                if (ventry != null) {
                                    System.out.println(indent + "Color matrix index: " + ventry.getMatrixCoefficients());
                                    System.out.println(indent + "Color transfer function index: " + ventry.getTransferCharacteristics());
                                    System.out.println(indent + "Color primaries index: " + ventry.getPrimaries());
                                }
                                else {
                                    System.out.println(indent + "No colr box/atom found in file");
                                }
                                VideoSampleEntry v = (VideoSampleEntry) mediaFile.findFirst2(b -> b instanceof VideoSampleEntry);
                                if (v != null) {
                                    // The compressor name bytes are decoded as ASCII and trimmed
                                    // of padding. Naming the charset by string can throw
                                    // UnsupportedEncodingException, which the outer catch handles.
                                    String compressorName = new String(v.getCompressorName(), "ASCII");
                                    System.out.println(indent + "Compressor name: " + compressorName.trim());
                                }
                            }
                        }

                        if ((mainVideoStream != null) && mainVideoStream.getCodec().equals(Codec2.H264)) {
                            if (videoBuffer != null) {

                            }
                        }

                        System.out.println();
                    }
                }
                finally {
                	// Runs even when reading this input throws, so the pipeline and any kept
                	// buffers are released before the exception stops the loop.
                	Disposables.disposeQuietly(pipeline);
                    BufferReleaser.release(videoBuffer);
                    BufferReleaser.release(audioBuffer);
                }
            }
        }
        catch (Exception e) {
            // The first failing input ends the whole run; the remaining inputs are not processed.
            throw new RuntimeException("Retrieving metadata failed: " + e.getMessage(), e);
        }
    }
}
