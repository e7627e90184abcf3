package de.lanteno.media.components;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.arriraw.ArriRawLibrary;
import de.lanteno.arriraw.decoder.ArriRawFrameSource;
import de.lanteno.base.Disposer;
import de.lanteno.braw.decoder.BrawClipSource;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.MimeType;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineFactory;
import de.lanteno.media.av.pipeline.PipelineVisitors;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.SkipElement;
import de.lanteno.media.av.pipeline.worker.BufferIterator;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.red.decode.ClipSource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekPointFinder {
	
	private static Logger log = LoggerFactory.getLogger(SeekPointFinder.class);
	
    /**
     * Chooses the demuxer factory by MIME type. RED and nraw use ClipSource, braw uses
     * BrawClipSource, and MXF uses ArriRawFrameSource only under the conditions below. Everything
     * else, including other MXF files, goes to FfmpegDemuxer. Non audio/video input throws
     * IllegalArgumentException.
     */
    public static Pipeline createSource(ChannelSource channelSource) {
        MimeType mimeType = channelSource.getMimeType();
        Preconditions.checkArgument(mimeType.isVideo() || mimeType.isAudio(), "Asked to create container source from non-a/v " +
                "input %s", channelSource);
        
        PipelineFactory factory;
        if (MimeType.red.equals(mimeType) || MimeType.nraw.equals(mimeType)) {
            factory = ClipSource::open;
        } else if (MimeType.braw.equals(mimeType)) {
            factory = BrawClipSource::open;
        } else if (MimeType.mxf.equals(mimeType) && ArriRawLibrary.isAvailable() &&
                ArriRawFrameSource.canDecode(channelSource)) {
            // Only when the ARRIRAW library is present and reports it can decode this source;
            // otherwise MXF falls through to FFmpeg.
            factory = ArriRawFrameSource::open;
        } else {
            factory = FfmpegDemuxer::create;
        }
        return Pipeline.create(factory,channelSource);
    }
    
	/**
	 * Returns, in input order, the timestamp of the first frame delivered after seeking to each
	 * requested point, one entry per seek point. Fails with IllegalStateException on a non-finite
	 * frame timestamp.
	 */
	public static List<RationalTime> findSeekPoints(ChannelSource source, List<RationalTime> seekPoints) {
		
		List<RationalTime> timestamps = new ArrayList<>();
		Pipeline srcPipeLine = createSource(source);
		
    	AVPipeline p = null;
		Stopwatch.createStarted();
		try {
			PipelineBuilder builder = new PipelineBuilder();
			builder.add(srcPipeLine);
			VideoTrack srcVideoTrack = srcPipeLine.getOutputConfig().getVideoTrack();
			// Restricts the source to its video track, so the iterator only ever sees frames from
			// that track.
			srcPipeLine.getStreamFilter().select(TrackPredicates.matchesUri(srcVideoTrack.getUri()));
			builder.add(new SkipElement());
			BufferIterator bufferIterator = new BufferIterator();
			builder.add(bufferIterator);
			p = builder.build();
			
	        for (RationalTime seekPoint : seekPoints) {			        
	        	log.debug("Seeking to {} to find clip start keyframe", seekPoint);
	        	// Releases what each element holds before every seek, first to last, so the next
	        	// frame read belongs to the new position and not to data buffered before it.
	        	p.visit(PipelineVisitors.createReleaseVisitor(), AVPipeline.Order.FIRST_TO_LAST);
	            srcPipeLine.seek(seekPoint);
	            MediaBuffer f = bufferIterator.nextFrame();
	            RationalTime frameTime = f.getPts();
	            
	            Preconditions.checkState(frameTime.isFinite(), "Invalid timestamp found when looking for seek point %s", seekPoint);
	            timestamps.add(frameTime);	            	        			         					
	        	// The frame is released once its timestamp has been added to the result.
	        	f.release();
			}
		} finally {
			// Runs on every exit, including when building failed and p is still null.
			Disposer.disposeQuietly(p);
		}
		return timestamps;
	}

}
