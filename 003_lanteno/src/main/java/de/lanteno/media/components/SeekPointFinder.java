/*
 * Finds, for each requested time, the timestamp of the frame a clip's source delivers after
 * seeking there. createSource wraps the channel in a demuxer node chosen by MIME type.
 * findSeekPoints places that node ahead of a SkipUntilFilter and a PipelineBuffers sink and limits
 * it to the main video stream. For each seek point it reinitialises the pipeline, seeks the source
 * and takes the next buffer from the sink. The resulting times come back in the order of the
 * requested points.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.arriraw.ArriRawLibrary;
import de.lanteno.arriraw.decoder.ArriRawFrameSource;
import de.lanteno.base.Disposer;
import de.lanteno.content.ByteSource;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.MimeType;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.NodeFactory;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.SkipUntilFilter;
import de.lanteno.media.av.pipeline.TraversalOrder;
import de.lanteno.media.av.pipeline.Visitors;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.red.decode.RedClipSource;

import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekPointFinder {
	
	private static Logger log = LoggerFactory.getLogger(SeekPointFinder.class);
	
    /**
     * Chooses the demuxer factory by MIME type. RED and nraw use the program's RedClipSource;
     * braw (BrawClipSource) and ARRIRAW MXF (ArriRawFrameSource) have only the library's pipeline
     * sources, which no program pipeline takes, and are refused. Everything else, including other
     * MXF files, goes to FfmpegDemuxer. Non audio/video input throws IllegalArgumentException.
     */
    public static PipelineNode createSource(ChannelSource channelSource) {
        MimeType mimeType = channelSource.getMimeType();
        Preconditions.checkArgument(mimeType.isVideo() || mimeType.isAudio(), "Asked to create container source from non-a/v " +
                "input %s", channelSource);
        
        NodeFactory factory;
        if (MimeType.red.equals(mimeType) || MimeType.nraw.equals(mimeType)) {
            factory = RedClipSource::create;
        } else if (MimeType.braw.equals(mimeType)) {
            throw new UnsupportedOperationException("No program pipeline source for braw clip " + channelSource);
        } else if (MimeType.mxf.equals(mimeType) && ArriRawLibrary.isAvailable() &&
                ArriRawFrameSource.canDecode(channelSource)) {
            throw new UnsupportedOperationException("No program pipeline source for ARRIRAW clip " + channelSource);
        } else {
            factory = FfmpegDemuxer::create;
        }
        // The anonymous ByteSource forwards each open to the ChannelSource, so the node opens its
        // own stream or channel whenever it needs one.
        return PipelineNode.create(factory, new ByteSource() {
            @Override
            public InputStream openStream() {
                return channelSource.openStream();
            }

            @Override
            public ReadableByteChannel openChannel() {
                return channelSource.openChannel();
            }
        });
    }
    
	/**
	 * Returns one time per requested point, in the same order; an empty list of points still
	 * builds the pipeline but performs no seek and returns an empty list.
	 */
	public static List<RationalTime> findSeekPoints(ChannelSource source, List<RationalTime> seekPoints) {
		
		List<RationalTime> timestamps = new ArrayList<>();
		PipelineNode srcPipeLine = createSource(source);
		
    	AVPipelineImpl p = null;
		Stopwatch.createStarted();
		try {
			PipelineBuilder builder = new PipelineBuilder();
			builder.addElement(srcPipeLine);
			VideoStream srcVideoTrack = srcPipeLine.getDescriptor().getMainVideoStream();
			// Selects the source's streams by the main video stream's URI, so the returned times
			// belong to that stream.
			srcPipeLine.getFilters().setValue(StreamPredicates.uri(srcVideoTrack.getUri()));
			builder.addElement(new SkipUntilFilter());
			PipelineBuffers frameSink = new PipelineBuffers();
			builder.addElement(frameSink);
			p = builder.build();
			// One iterator over the sink is taken once and reused for every seek point.
			Iterator<MediaBuffer> bufferIterator = frameSink.iterator();
			
	        for (RationalTime seekPoint : seekPoints) {			        
	        	log.debug("Seeking to {} to find clip start keyframe", seekPoint);
	        	// The init visitor runs over every node, first to last, before each seek, so the
	        	// pipeline is set up afresh before the source is repositioned.
	        	p.apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);
	            srcPipeLine.seek(TimeValue.of(seekPoint.ticks, seekPoint.timebase));
	            MediaBuffer f = bufferIterator.next();
	            // The buffer's PTS becomes a RationalTime; a non-finite value aborts the whole
	            // call with IllegalStateException.
	            RationalTime frameTime = RationalTime.of(f.getPts());
	            
	            Preconditions.checkState(frameTime.isFinite(), "Invalid timestamp found when looking for seek point %s", seekPoint);
	            timestamps.add(frameTime);	            	        			         					
	        	// Released once its time has been copied into the result list.
	        	f.release();
			}
		} finally {
			// The pipeline is disposed whether the loop finishes or throws.
			Disposer.disposeQuietly(p);
		}
		return timestamps;
	}

}
