/*
 * Prints diagnostic metadata for each input file to standard output. For audio and video inputs it
 * dumps the demuxer's parsed container info as XML and pulls the first buffers through a pipeline
 * from the demuxer to a BufferSequence. For MOV or MP4 files it then reads the ISO box tree again
 * from a separate channel to report the moov position, the colr indexes and the compressor name.
 * The pipeline and any buffers kept for an input are released in a finally block before the next
 * input starts.
 */
package de.lanteno.mediatool.cli.commands;

import de.lanteno.base.Disposables;
import de.lanteno.ffmpeg.encoder.Demuxer;
import de.lanteno.content.IoSource;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBuffers;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.xml.XmlMetadataCodec;
import de.lanteno.media.av.pipeline.MediaSource;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.sink.BufferSequence;
import de.lanteno.media.isom.IsoBox;
import de.lanteno.media.isom.IsoReader;
import de.lanteno.media.isom.boxes.MOOV;
import de.lanteno.media.qt.boxes.stsd.video.VideoSampleEntry;
import de.lanteno.media.qt.boxes.stsd.video.ext.COLR;
import de.lanteno.mediatool.cli.OptionsQualifier;
import de.lanteno.xml.XmlUtils;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.util.Iterator;

import javax.inject.Inject;

public class MetadataCommand
    implements Runnable
{
    /**
     * Prefix for the lines of the ISO container section.
     */
    public static final String INDENT = "  ";

    @Inject
    @OptionsQualifier
    private MetadataOptions options;

    @Override
    public void run()
    {
        try
        {
            for(IoSource input : options.inputFiles)
            {
                System.out.println("Input " + input.toUri());

                // A fresh demuxer for each input, pointed at that input before its stream format
                // is requested.
                final MediaSource demuxer = new Demuxer();
                Pipeline pipeline = null;
                demuxer.getDelay().setSource(input);
                MediaBuffer videoBuffer = null;
                MediaBuffer audioBuffer = null;
                try
                {
                    // Other categories print only the Input line and are skipped.
                    de.lanteno.content.MediaType category = input.getCategory().getType();
                    if(category == de.lanteno.content.MediaType.AUDIO || category == de.lanteno.content.MediaType.VIDEO)
                    {
                        // The stream format drives both the XML dump and the track checks below.
                        final MediaContainer streamFormat = demuxer.getStreamFormat();
                        System.out.println();
                        System.out.println("Parsed metadata:");
                        System.out.println();
                        System.out.println(XmlUtils.toXmlString(new XmlMetadataCodec().metadataElement(streamFormat)));

                        VideoTrack videoTrack = streamFormat.getVideoTrack();
                        AudioTrack audioTrack = streamFormat.getAudioTrack();

                        // The pipeline is the demuxer followed by a BufferSequence, whose iterator
                        // hands out the demuxed buffers.
                        final PipelineBuilder builder = new PipelineBuilder();
                        builder.addElement(demuxer);

                        BufferSequence sequence = new BufferSequence();
                        builder.addFilter(sequence);
                        pipeline = builder.build();

                        Iterator<MediaBuffer> iterator = sequence.iterator();

                        // Buffers are pulled only when the container has both a video and an audio
                        // track; the loop ends at the first video buffer or when the sequence runs
                        // out.
                        while(videoBuffer == null && videoTrack != null && videoBuffer == null && audioTrack != null && iterator.hasNext())
                        {
                            MediaBuffer buffer = iterator.next();

                            // The first video buffer and the first audio buffer are kept until the
                            // finally block; every other buffer pulled is released right away, so
                            // it is not held.
                            if(videoBuffer == null && buffer.getMediaType().equals(MediaType.VIDEO))
                            {
                                videoBuffer = buffer;
                            }
                            else if(audioBuffer == null && buffer.getMediaType().equals(MediaType.AUDIO))
                            {
                                audioBuffer = buffer;
                            }
                            else
                            {
                                buffer.release();
                            }
                        }

                        ContainerFormat containerFormat = streamFormat.getFormat();
                        // The ISO box section is printed only for MOV and MP4 containers.
                        if(containerFormat.equals(ContainerFormat.MOV) || containerFormat.equals(ContainerFormat.MP4))
                        {
                            System.out.println();
                            System.out.println("Additional iso base container info:");
                            System.out.println();

                            // A separate channel, closed by try-with-resources; the cast below
                            // requires it to be seekable and throws ClassCastException otherwise.
                            try(ReadableByteChannel channel = input.openChannel())
                            {
                                IsoReader reader = new IsoReader();
                                reader.read((SeekableByteChannel) channel);
                                MOOV moov = (MOOV) reader.find(e -> e instanceof MOOV);
                                if(moov != null)
                                {
                                    // The moov position is the sum of the sizes of the boxes
                                    // listed before it: boxes of 32 and 1000 bytes ahead of moov
                                    // give position 1032.
                                    long offset = 0;
                                    for(IsoBox box : reader.getBoxes())
                                    {
                                        // Identity comparison, so the loop stops at the exact box
                                        // that find returned.
                                        if(box == moov)
                                        {
                                            break;
                                        }
                                        offset += box.getSize();
                                    }
                                    System.out.println(INDENT + "Moov atom found at position " + offset + ", size " + moov.getSize());
                                }
                                else
                                {
                                    System.out.println(INDENT + "No moov atom found");
                                }

                                // Prints the three colour indexes of the first colr box found, as
                                // stored.
                                final COLR colrEntry = (COLR) reader.find(e -> e instanceof COLR);
                                if(colrEntry != null)
                                {
                                    System.out.println(INDENT + "Color matrix index: " + colrEntry.getMatrixIndex());
                                    System.out.println(INDENT + "Color transfer function index: " + colrEntry.getTransferIndex());
                                    System.out.println(INDENT + "Color primaries index: " + colrEntry.getPrimariesIndex());
                                }
                                else
                                {
                                    System.out.println(INDENT + "No colr box/atom found in file");
                                }

                                VideoSampleEntry videoSampleEntry = (VideoSampleEntry) reader.find(e -> e instanceof VideoSampleEntry);
                                if(videoSampleEntry != null)
                                {
                                    // The compressor name bytes are decoded as ASCII, then trimmed
                                    // of surrounding whitespace and control characters.
                                    final String compressorName = new String(videoSampleEntry.getCompressorName(), "ASCII").trim();
                                    System.out.println(INDENT + "Compressor name: " + compressorName);
                                }
                            }
                        }

                        if(videoTrack != null && videoTrack.getCodecId().equals(Codec.H264) && videoBuffer != null)
                        {
                        }

                        System.out.println();
                    }
                }
                finally
                {
                    // Runs even on failure; pipeline is still null for inputs that are not audio
                    // or video, and each buffer variable is null if no buffer of that kind was
                    // kept.
                    Disposables.dispose(pipeline);
                    MediaBuffers.releaseQuietly(videoBuffer);
                    MediaBuffers.releaseQuietly(audioBuffer);
                }
            }
        }
        catch(Exception e)
        {
            // Any failure stops the loop, so later inputs are not processed, and is rethrown
            // unchecked with its message.
            throw new RuntimeException("Retrieving metadata failed: " + e.getMessage(), e);
        }
    }
}
