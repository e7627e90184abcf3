/*
 * Lets through the data buffers of the selected streams that fall inside a start/end time window,
 * and ends each stream once it reaches the end time. linkSelectors checks that at least one bound
 * is set, passes every filtered stream through and fills the effective bounds used by nextInRange.
 * produce retries until nextInRange yields a buffer, so buffers wholly before the start are
 * dropped.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AVElement} that only lets through the frames of the selected
 * streams that lie within a start/end time range, and ends each stream once
 * the end time is reached.
 */
public class TimeRangeFilter extends AVElement {
	
    private Logger logger4 = LoggerFactory.getLogger(getClass());
    
	private final Attribute2<TimeValue> startTime;
	private final Attribute2<TimeValue> endTime;
	
	private TimeValue effectiveStart;
	private TimeValue effectiveEnd;

	// Initialize
	{
		startTime = AttributeFactory.create("startTime", null, false, TimeValue.class, this); 
		endTime = AttributeFactory.create("endTime", null, false, TimeValue.class, this);
	}

	/**
	 * Creates a new {@link TimeRangeFilter} instance  
	 */
	public TimeRangeFilter() {
		super();
	}
	
	public Attribute2<TimeValue> getStart() {
		return startTime;
	}

	public Attribute2<TimeValue> getEnd() {
		return endTime;
	}
	
	@Override
	protected void linkSelectors() {		
		Preconditions.checkState(startTime.getValue() != null
		        || endTime.getValue() != null,
		        "Either Start time or end time must be set: start time "
		        + startTime.getValue() + ", end time "
		        + endTime.getValue());
		
		// Keep all filtered input streams
		final StreamGraph streamView = getStreamView();
		filteredStreams().forEach(streamView::passThrough);
		
		// A missing bound becomes an infinity, e.g. only an end of 20 s gives the range negative
		// infinity to 20 s.
		this.effectiveStart = startTime.getValue() != null
				? startTime.getValue() : TimeValue.NEGATIVE_INFINITY;
		this.effectiveEnd = endTime.getValue() != null
				? endTime.getValue() : TimeValue.POSITIVE_INFINITY;
		
		logger4.debug("Effective range: {} - {}",
				effectiveStart, effectiveEnd);
	}
	
	/**
	 * Once a stream is here, each of its later timed data buffers is released and replaced by an
	 * EOS buffer.
	 */
	private Set<Stream2> terminatedStreams = new HashSet<>();
	
	@Override
	protected MediaBuffer produce() {
		MediaBuffer buffer = null;
		while(buffer == null) {
			buffer = nextInRange();
		}
		return buffer;
	}

	private MediaBuffer nextInRange() {
		MediaBuffer ret = findUpstream().getBuffer();
		// Flow-control buffers and buffers of unselected streams pass through untouched.
		if (!FlowControl.hasData(ret)) {
			logger4.trace("Ignoring non-data buffer {}", ret);
			return ret;
		}
		Stream2 stream = ret.getMetadata(Stream2.class);
		if (!getFilters().getValue().apply(stream)) {
			logger4.trace("Ignoring buffer {} for stream {}", ret, stream);
			return ret;
		}
			
		logger4.trace("Checking buffer {} of stream {} for limit",
				ret, stream);

		if (ret.getPts().isValid()) {
			TimeValue pts = ret.getPts();
			if (terminatedStreams.contains(stream)) {			
				logger4.trace("Skipping buffer {} of terminated stream {}", ret, stream);
				ret.release();
				ret = FlowControl.eos(stream);
			} else if (pts.compare(effectiveEnd) >= 0) {
				// The end bound is exclusive: with an end of 20 s, a buffer at pts 20 s already
				// ends the stream.
				logger4.debug("Terminating stream {} ({})", stream, pts.getSeconds());
				terminatedStreams.add(stream);
				ret.release();
				ret = FlowControl.eos(stream);
			} else {
				
				// With a start of 10 s, pts 9.5 s and duration 0.5 s end at 10 s and the buffer is
				// dropped, while duration 0.6 s ends at 10.1 s and passes.
				TimeValue end = pts.plus(ret.getDuration() != null
				        ? ret.getDuration() : TimeValue.ZERO);
				if (!end.isGreaterThan(effectiveStart)) {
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
			// Without a valid pts the buffer cannot be placed in the range, so it passes as it is.
			logger4.warn("buffer with no pts, letting through {}, stream {}",
			        ret, stream);
		}
		return ret;
	}
}
