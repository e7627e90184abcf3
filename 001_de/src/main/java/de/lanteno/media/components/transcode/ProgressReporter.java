/*
 * A ProgressListener that forwards transcoding progress to the Transcoder's event bus, throttled
 * to about one event per second. The shared AtomicReference must already hold an
 * ActivityDescriptor when report is called, because its id tags each event.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;

import java.util.concurrent.atomic.AtomicReference;

class ProgressReporter implements ProgressListener {
    private long lastReportTime;
    final AtomicReference reference;
    final Transcoder transcoder;
    
    ProgressReporter(Transcoder transcoder, AtomicReference reference) {
        this.transcoder = transcoder;
        this.reference = reference;
        this.lastReportTime = -1;
    }

    @Override
    public void report(double progress) {
    	// A value of -1 means nothing has been reported yet, so the first call always publishes.
    	// Later calls within 1000 ms of the last publish are dropped: calls at 0, 400 and 1200 ms
    	// publish at 0 and 1200.
    	if (lastReportTime == -1 || System.currentTimeMillis() - lastReportTime > 1000) {
            transcoder.log.trace("Publishing progress {}", progress);
            // The reference is raw, so it is cast to ActivityDescriptor. An empty reference causes
            // a NullPointerException.
            transcoder.eventBus.publish(ActivityEvents.progress(((ActivityDescriptor)reference.get()).getId(), progress));
		    this.lastReportTime = System.currentTimeMillis();
    	}
	}
}
