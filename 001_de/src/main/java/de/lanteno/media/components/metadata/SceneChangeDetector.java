/*
 * Finds scene changes in a video file with one pipeline that splits the decoded video into two
 * copies. The copy tagged with the analysisCopy URI is scaled, optionally cropped and fed to the
 * scene detector, whose listener records hits by frame time in milliseconds; the other copy is
 * scaled and MJPEG-encoded. The output loop pairs each encoded frame with an analysis frame of the
 * same millisecond time and reports a SceneChange for each paired frame the detector flagged, to
 * the result list and the optional callback. Cancelling the callback ends the run early with the
 * hits found so far.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposables;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.encoder.DeinterlaceMode;
import de.lanteno.ffmpeg.encoder.FieldParity;
import de.lanteno.ffmpeg.encoder.Filters;
import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.ffmpeg.pipeline.FFScaler;
import de.lanteno.ffmpeg.pipeline.FFVideoEncoder;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.ffmpeg.pipeline.HwDecoder;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.filter.SceneAnalyzer.Signature.Distance;
import de.lanteno.media.av.filter.SceneDetector;
import de.lanteno.media.av.filter.SceneDetector.SceneListener;
import de.lanteno.media.av.filter.SceneDetector.WindowConfig;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.StreamCopyStage;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SceneChangeDetector
{

	private static final Logger log = LoggerFactory.getLogger( SceneChangeDetector.class );

	@SneakyThrows
	static List<SceneChange> detectSceneChanges(
		CancellableCallback<SceneChange> callback,
		RegularFile content,
		SceneConfig config
	)
	{
		// Formats the average scene length and the frame rate in the final log line with at most
		// two decimals.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits( 2 );

		final Distance distFct = config.getMetric().getDistance();
		log.debug( "Starting scene detection on {} with dist function {}", content.getPath(), distFct );
		// scenes holds detector hits by frame time in ms, pendingTimes the ms times of analysis
		// frames already seen, and pending the encoded frames still waiting for their analysis
		// frame, in arrival order.
		final Map<Long, SceneDetector.SceneChange> scenes = new HashMap<>();
		final Set<Long> pendingTimes = new HashSet<>();
		AVPipelineImpl avPipeline = null;
		List<MediaBuffer> pending = new LinkedList<>();

		final List<SceneChange> results = new ArrayList<>();

		final Stopwatch complete = Stopwatch.createStarted();
		try
		{
			final PipelineBuilder builder = new PipelineBuilder();

			// configure demuxer
			final PipelineNode demuxer = FfmpegDemuxer.create( content );
			// Only video streams leave the demuxer; the main video stream then drives
			// deinterlacing, aspect ratio and the frame rate of reported times.
			demuxer.getFilters().setValue( StreamPredicates.videoStreams() );
			final MediaContainer mediaContainer = demuxer.getDescriptor();
			final VideoStream videoStream = mediaContainer.getMainVideoStream();

			builder.addElement( demuxer );

			// add decoder
			builder.addElement( new HwDecoder() );

			// deinterlace if required
			if ( videoStream.isInterlaced() )
			{
				// The deinterlace filter is added only when the stream is interlaced.
				// An interlaced stream is deinterlaced as in VideoFramePipeline.
				builder.addElement( Filters.deinterlaceWithParity( DeinterlaceMode.FRAME_FOR_EACH_FRAME, videoStream.getScanType().equals( ScanType.INTERLACED_TOP_FIELD_FIRST ) ? FieldParity.TOP_FIELD_FIRST : FieldParity.BOTTOM_FIELD_FIRST ) );
			}

			// add stream copy and filters for copy
			final StreamCopyStage copier = new StreamCopyStage();
			// The copy stage emits a second stream under this URI; elements filtered with
			// masterPredicate work on that copy, and those filtered with nonMasterPredicate on
			// every other stream.
			final URI checkMasterUri = new URI( "analysisCopy" );
			copier.getOutputUri().setValue( checkMasterUri );
			builder.addElement( copier );
			final Predicate masterPredicate = StreamPredicates.uri( checkMasterUri );
			final Predicate nonMasterPredicate = Predicates.not( masterPredicate );

			// add downsizer for scaled copy
			final FFScaler intermediateDownsize = new FFScaler();

			// Analysis size is the thumbnail size fitted to the stream, 320x180 by default (SceneConfig
			// hands the builder's thumbnail size out as getOutputSize, its frame size as getAnalysisSize).
			Dimension2 analysisExtraction = config.getOutputSize().shrinkToAspectRatio( videoStream.getDisplayAspectRatio() );
			// Analysis frames become YUV420P at the size shrinkToAspectRatio derives from the
			// configured output size and the stream's display aspect ratio.
			intermediateDownsize.getTargetFormat().setValue( PixelFormat.YUV420P );
			intermediateDownsize.getTargetWidth().setValue( analysisExtraction.getWidth() );
			intermediateDownsize.getTargetHeight().setValue( analysisExtraction.getHeight() );
			builder.addElement( intermediateDownsize ).getFilters().setValue( masterPredicate );

			double cropWidth = config.getCropWidth();
			double cropHeight = config.getCropHeight();
			// The crop filter is added only when a fraction is non-zero; an axis whose fraction is
			// 0 keeps its full size.
			if ( cropWidth != 0.0d || cropHeight != 0.0d )
			{
				// add crop filter for copy
				final BufferSinkFilter cropFilter = new BufferSinkFilter();
				StringBuilder desc = new StringBuilder( "crop=" );

				desc.append( "in_w" );
				if ( cropWidth != 0.0d )
				{
					// The fraction is the part cropped away, so the kept factor is 1 minus it:
					// width 0.25 and height 0 give crop=in_w*0.75:in_h.
					desc.append( "*" ).append( 1.0d - cropWidth );
				}

				desc.append( ":" );

				desc.append( "in_h" );
				if ( cropHeight != 0.0d )
				{
					desc.append( "*" ).append( 1.0d - cropHeight );
				}

				String filterDesc = desc.toString();
				cropFilter.getGraph().append( filterDesc );
				log.debug( "Cropping using filter {}", filterDesc );
				builder.addElement( cropFilter ).getFilters().setValue( masterPredicate );
			}

			final SceneDetector filter = new SceneDetector();
			// The adjacent-frame threshold comes from the config's threshold, the four channel
			// weights from its luma, chroma-blue, chroma-red and edge weights in that order, and
			// the minimum distance from its motion weight.
			filter.getAdjacentFrameThreshold().setValue( config.getThreshold() );
			for ( WindowConfig range : config.getFilters() )
			{
				( (List) filter.getWindowConfigs().getValue() ).add( range );
			}

			filter.getWeightY().setValue( config.getLumaWeight() );
			filter.getWeightR().setValue( config.getChromaBlueWeight() );
			filter.getWeightG().setValue( config.getChromaRedWeight() );
			filter.getWeightB().setValue( config.getEdgeWeight() );

			filter.getDistanceFunction().setValue( distFct );
			filter.getMinDistance().setValue( config.getMotionWeight() );

			// remember detector results by frame timestamp
			filter.getCallback().setValue( (SceneListener) ( buffer, change ) -> scenes.put( buffer.getPts().toMillis(), change ) );
			builder.addElement( filter ).getFilters().setValue( masterPredicate );

			// add resizer
			final FFScaler intermediateEncodeDownsize = new FFScaler();

			// Encoded frames are scaled to the configured analysis size fitted to the display
			// aspect ratio, in YUV420P.
			Dimension2 encodeExtraction = config.getAnalysisSize().shrinkToAspectRatio( videoStream.getDisplayAspectRatio() );
			intermediateEncodeDownsize.getTargetFormat().setValue( PixelFormat.YUV420P );
			intermediateEncodeDownsize.getTargetWidth().setValue( encodeExtraction.getWidth() );
			intermediateEncodeDownsize.getTargetHeight().setValue( encodeExtraction.getHeight() );
			builder.addElement( intermediateEncodeDownsize ).getFilters().setValue( nonMasterPredicate );

			final EncoderConfig encoderConfig = new EncoderConfig( MediaType.VIDEO, videoStream.getUri() );
			encoderConfig.getCodec().setValue( CodecRegistry.mjpegVideoCodec );

			// Setting qmin and qmax both to 1 pins the MJPEG quantizer at its finest value.
			Map options = (Map) encoderConfig.getOptions().getValue();
			options.put( "qmin", "1" );
			options.put( "qmax", "1" );

			final FFVideoEncoder encoder = new FFVideoEncoder();
			encoder.getEncoderConfig().setValue( encoderConfig );
			builder.addElement( encoder ).getFilters().setValue( nonMasterPredicate );
			final PipelineBuffers output = new PipelineBuffers();
			builder.addElement( output );
			avPipeline = builder.build();

			int count = 0;
			NumberFormat frameFormat = NumberFormat.getIntegerInstance();
			frameFormat.setGroupingUsed( false );
			frameFormat.setMinimumIntegerDigits( 8 );

			for ( MediaBuffer buffer : output )
			{
				// Analysis frames only add their ms time and are released at once; every other
				// buffer is an encoded frame that stays in pending until its time arrives.
				if ( buffer.getMetadata( Stream2.class ).getUri().equals( checkMasterUri ) )
				{
					pendingTimes.add( buffer.getPts().toMillis() );
					buffer.release();
				}
				else
				{
					pending.add( buffer );
					++count;
				}

				// Drains pending from the front while each head's ms time is already in
				// pendingTimes; the first unmatched frame stops the drain so order is kept, e.g.
				// pending times 40 and 80 with pendingTimes {40} emit 40 and leave 80 waiting.
				ListIterator<MediaBuffer> iterator = pending.listIterator();
				while ( iterator.hasNext() )
				{
					MediaBuffer next = iterator.next();
					TimeValue time = next.getPts();
					long timeMs = time.toMillis();
					if ( !pendingTimes.contains( timeMs ) )
					{
						// we have to wait for master frame pts to come up
						break;
					}
					// Each analysis time pairs with one encoded frame; removing it keeps
					// pendingTimes from growing over the run.
					pendingTimes.remove( timeMs );
					iterator.remove();
					try
					{
						// A scene change is reported only when the detector recorded a non-null
						// change for this exact ms time.
						if ( scenes.containsKey( timeMs ) && scenes.get( timeMs ) != null )
						{
							FrameRate colorInfo = videoStream.getFrameRate();
							// The time is converted to ticks of the stream frame rate so the
							// reported timestamp sits on the video's frame grid.
							TimeValue output2 = TimeValue.ofRate( time.convertTo( colorInfo ).ticks, colorInfo );
							log.debug( "Detected scene change at {}", output2 );
							SceneChange change = new SceneChange( output2 );
							results.add( change );
							if ( callback != null )
							{
								callback.deliver( new CallbackResult<>( content, change, ResultStatus.COMPLETE, null ) );
							}
						}
					}
					finally
					{
						// Each drained encoded buffer is released here whether or not it produced
						// a hit.
						next.release();
					}
				}

				// Cancellation is checked once per output buffer, so frames already drained in
				// this pass are still reported.
				if ( callback != null && callback.isCancelled() )
				{
					log.debug(
						"Scene change extraction cancelled after {} frames with {} hits",
						count,
						results.size() );
					return results;
				}
			}
			long time = complete.elapsed( TimeUnit.MILLISECONDS );
			// fps is encoded frames per second of wall time over the whole run, e.g. 500 frames in
			// 2000 ms give 250.
			double fps = ( (double) count ) * 1000d / (double) time;
			double avgSceneTime = mediaContainer.getDuration().getSeconds() / results.size();
			log.debug(
				"Detected {} scenes (avg. length {}s) analyzing {} frames in {} ({} FPS}",
				results.size(),
				format.format( avgSceneTime ),
				count,
				complete,
				format.format( fps )
			);
		}
		finally
		{
			// On every exit, cancellation and failure included, encoded buffers still waiting for
			// a match are released and the pipeline disposed.
			pending.forEach( MediaBuffer::release );
			Disposables.disposeQuietly( avPipeline );
		}
		return results;
	}
}
