/*
 * Last video stage of the histogram chain. For each video buffer it attaches the latest histogram
 * to the current frame result, then, depending on the options, keeps the buffer in memory or
 * encodes it as PNG into the frame's image file. It relies on onVideoFrame and SinkCapture having
 * run earlier in the chain for the same buffer, and it skips this work while videoFrameResult is
 * null.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposables;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.audiomapping.ImageWriter;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.nio.channels.WritableByteChannel;

import org.slf4j.MarkerFactory;

class ScreenDumpFilter extends AbstractAVElement
{
    private ImageWriter imageWriter;
    final Analyzer analyzer;

    ScreenDumpFilter(Analyzer analyzer)
    {
        this.analyzer = analyzer;
        predicate().set(TrackPredicates.isVideo());
    }

    @Override
    protected void onStart()
    {
        StreamGraph ta = getElementStreams();
        selectedElements().forEach(ta::applyInPlace);
    }

    @Override
    protected MediaBuffer produceBuffer()
    {
        MediaBuffer buffer = findUpstream().nextBuffer();

        if (!FlowControl.isEos(buffer) && predicate().get().apply(buffer.get(MediaTrack.class)))
        {
            analyzer.logger.trace("Post analysis on video frame {}", buffer);
            // Null when VIDEO_FRAME_METADATA is off, because only onVideoFrame sets it.
            if(analyzer.videoFrameResult != null)
            {
                analyzer.videoFrameResult.setAnalysis(analyzer.decodedFrame);

                if(analyzer.options.contains(AnalysisType.VIDEO_SCREEN_DUMP_IN_MEMORY))
                {
                    // Retained because the result keeps the buffer after Analyzer's sink loop
                    // releases it.
                    buffer.retain();
                    analyzer.videoFrameResult.setScreenDump(buffer);
                }

                if(analyzer.options.contains(AnalysisType.VIDEO_SCREEN_DUMP))
                {
                    analyzer.logger.trace("Dumping screen for video frame {}", buffer);
                    // The writer is set up from the first dumped frame's track and reused for
                    // later frames.
                    initImageWriter(buffer.get(MediaTrack.class));

                    Stopwatch sw = Stopwatch.createStarted();
                    sw.reset().start();
                    MediaBuffer encoded = imageWriter.encode(buffer);
                    // the encoder may need further calls before it yields the image
                    while(encoded == null)
                    {
                        encoded = imageWriter.encode(null);
                    }
                    analyzer.logger.trace(MarkerFactory.getMarker("performance"), "Creating encoded frame image took {}", sw);

                    WritableByteChannel targetChannel = null;

                    try
                    {
                        targetChannel = this.analyzer.videoFrameResult.getFrameImage().open(WriteOption.OVERWRITE);
                        sw.reset().start();
                        // Only the first part of the encoded buffer is written, replacing any
                        // existing file content.
                        targetChannel.write(encoded.getBuffer(0));
                        encoded.release();
                        analyzer.logger.trace(MarkerFactory.getMarker("performance"), "Writing frame image to {} in {}", analyzer.videoFrameResult.getFrameImage(), sw);
                    }
                    catch(Exception e)
                    {
                        // Any failure, including an IOException, surfaces as an unchecked
                        // RuntimeException that aborts the analysis. The channel is still closed
                        // in finally.
                        throw new RuntimeException("error writing frame dump image", e);
                    }
                    finally
                    {
                        StreamCopier.close(targetChannel);
                    }
                }
            }
        }

        return buffer;
    }

    /**
     * Configures a PNG encoder for the given track's URI on first use only. Later calls with
     * another track keep the first configuration.
     */
    private void initImageWriter(MediaTrack stream)
    {
        if(imageWriter == null)
        {
            this.imageWriter = this.analyzer.componentFactory.getFrameSource();
            EncoderConfig encoderSettings = new EncoderConfig(MediaType.VIDEO, stream.getUri());
            encoderSettings.getCodec().set(this.analyzer.componentFactory.encoderFor(Codec.PNG));
            imageWriter.config().set(encoderSettings);
            imageWriter.configure(stream);
        }
    }

    @Override
    public void dispose()
    {
        // Disposes the element first, then the image writer created by initImageWriter.
        super.dispose();
        Disposables.dispose(imageWriter);
    }
}
