package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PipelineElement} that only lets through the frames of the selected
 * streams that lie within a start/end time range, and ends each stream once
 * the end time is reached.
 */
public class TimeRangeFilter extends PipelineElement {
	
    private Logger logger4 = LoggerFactory.getLogger(getClass());
    
	private final Attribute2<RationalTime> startTime;
	private final Attribute2<RationalTime> endTime;
	
	private RationalTime effectiveStart;
	private RationalTime effectiveEnd;

	// Initialize
	{
		startTime = Attributes2.create("startTime", null, false, RationalTime.class, this); 
		endTime = Attributes2.create("endTime", null, false, RationalTime.class, this);
	}

	/**
	 * Creates a new {@link TimeRangeFilter} instance  
	 */
	public TimeRangeFilter() {
		super();
	}
	
	public Attribute2<RationalTime> getStartTimeAttribute() {
		return startTime;
	}

	public Attribute2<RationalTime> getEndTimeAttribute() {
		return endTime;
	}
	
	@Override
	protected void prepare() {		
		// At least one bound is required. A missing bound becomes an open infinite end in the
		// assignments below, so a filter with only an end time passes everything before that end.
		Preconditions.checkState(startTime.getValue() != null
		        || endTime.getValue() != null,
		        "Either Start time or end time must be set: start time "
		        + startTime.getValue() + ", end time "
		        + endTime.getValue());
		
		// Keep all filtered input streams
		final StreamConfigurator streamConfigurator = getStreamView();
		// Marks every input stream picked by the selector to be kept on this element's output.
		getFilteredStreams().forEach(streamConfigurator::keepStream);
		
		this.effectiveStart = startTime.getValue() != null
				? startTime.getValue() : RationalTime.NEG_INFINITY;
		this.effectiveEnd = endTime.getValue() != null
				? endTime.getValue() : RationalTime.POS_INFINITY;
		
		logger4.debug("Effective range: {} - {}",
				effectiveStart, effectiveEnd);
	}
	
	/**
	 * Streams whose end time has been reached. Nothing in this class clears the set, so a stream
	 * stays terminated for the life of the instance.
	 */
	private Set<Track> terminatedStreams = new HashSet<>();
	
	@Override
	protected MediaBuffer produce() {
		MediaBuffer buffer = null;
		// nextInRange returns null only for a frame dropped before the start time. The loop keeps
		// pulling until it gets a kept frame, a flow-control frame or an EOS.
		while(buffer == null) {
			buffer = nextInRange();
		}
		return buffer;
	}

	private MediaBuffer nextInRange() {
		MediaBuffer ret = findUpstream().pullFrame();
		// Frames without side data are passed through untouched, with no range check.
		if (!FlowControl.hasSideData(ret)) {
			logger4.trace("Ignoring non-data buffer {}", ret);
			return ret;
		}
		Track stream = ret.getMetadata(Track.class);
		// Frames of streams the selector rejects pass through unfiltered.
		if (!getStreamSelector().getValue().apply(stream)) {
			logger4.trace("Ignoring buffer {} for stream {}", ret, stream);
			return ret;
		}
			
		logger4.trace("Checking buffer {} of stream {} for limit",
				ret, stream);

		if (ret.getPts().isValid()) {
			RationalTime pts = ret.getPts();
			// Every later timed frame of a terminated stream is replaced by a fresh EOS, so
			// downstream can receive more than one EOS per stream.
			if (terminatedStreams.contains(stream)) {			
				logger4.trace("Skipping buffer {} of terminated stream {}", ret, stream);
				ret.release();
				ret = FlowControl.createEos(stream);
			} else if (pts.compareValue(effectiveEnd.convertTo(stream.getStreamInfo())) >= 0) {
				logger4.debug("Terminating stream {} ({})", stream, pts.toSeconds());
				terminatedStreams.add(stream);
				ret.release();
				ret = FlowControl.createEos(stream);
			} else {
				
				// A frame is kept if it ends after the start. With start 10s: pts 9s and duration
				// 2s gives an end of 11s, which is kept. Pts 8s and duration 2s gives 10s, which
				// is dropped. A missing duration counts as zero, so such a frame must start
				// strictly after the start.
				RationalTime end = pts.plus(ret.getDuration() != null
				        ? ret.getDuration() : RationalTime.ZERO);
				if (!end.isAfter(effectiveStart.convertTo(stream.getStreamInfo()))) {
					logger4.debug("Skipping buffer {} of stream {}",
							ret, stream);
					ret.release();
					ret = null;
				}
				if (ret != null) {
					logger4.trace("Buffer in range {} of stream {}", ret,
							stream);
				}
			}
		} else {
			// Frames without a valid pts are never range-checked.
			logger4.warn("buffer with no pts, letting through {}, stream {}",
			        ret, stream);
		}
		return ret;
	}
}
