/*
 * Runs through the Cleaner once a MediaBuffer has become unreachable, and reports ref-counted
 * buffers. It copies the fields it needs at registration instead of holding the buffer, since a
 * reference back would keep the buffer reachable and the Cleaner would never run. The RefCounter
 * object is shared, so the check sees the count at collection time.
 */
package de.lanteno.media.av;

import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;

public class LeakChecker implements Runnable {

	public final boolean refCounted;
	public final MediaType mediaType;
	public final TimeValue pts;
	public final URI uri;
	public final BufferHistory history;
	public final RefCounter refCounter;
	
	
	public LeakChecker(MediaBuffer mediaBuffer, Stream2 stream) {
		
		this.refCounter = mediaBuffer.refCounter;
		this.refCounted = mediaBuffer.refCounted;
		this.mediaType = mediaBuffer.getMediaType();
		this.pts = mediaBuffer.getPts();
		this.history = mediaBuffer.history;
		this.uri = stream != null ? stream.getUri() : null;
	}

	@Override
	public void run() {

		if(!refCounted) {
			return;
		}
		
		// With a listener installed, every ref-counted buffer is passed to it. Without one, the
		// warning is logged only while the shared count is non-zero.
		if(MediaBuffer.listener != null) {
			MediaBuffer.listener.onLeak(this);
		} else if(!isLeaked()) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("!!!! Leaking buffer");
			
			if(history != null) {
				sb.append(" !!!!:");
				sb.append(history.toString());
			} else {
				sb.append(" [");
				sb.append("type: " + mediaType);
				sb.append(", pts: " + (pts != null ? pts.ticks : 0));
				
				if(uri != null) {
					sb.append(", uri: " + uri.toString());
				}
				
				sb.append("] !!!!");
			}
			
			MediaBuffer.LOG.warn(sb.toString());
		}
	}
	
	/**
	 * True when the shared counter is zero, that is, when every retain has been matched by a
	 * release.
	 */
	public boolean isLeaked() {
		return refCounter.getCount() == 0;
	}
}
