/*
 * Listener that turns a CopyJob's byte count into activity progress. It stores start plus count
 * into the counter it shares with CopyTask, and posts a percentage once more than 1,000,000 bytes
 * have passed since the last report.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.ByteSink;
import de.lanteno.content.ByteSource;
import de.lanteno.content.TransferAdapter;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEvents;

class ProgressTracker
	extends TransferAdapter
{
	long lastReported;
	final long[] progress;
	final long start;
	final ActivityDescriptor descriptor;
	final long total;
	final CopyTask task;

	ProgressTracker(CopyTask task, long[] progress, long start, ActivityDescriptor descriptor,
	                long total)
	{
		this.task = task;
		this.progress = progress;
		this.start = start;
		this.descriptor = descriptor;
		this.total = total;
		this.lastReported = progress[0];
	}

	@Override
	public void onProgress(ByteSource byteSource, ByteSink target, long count)
	{
		// Example: start 500 and count 1,200,000 give progress 1,200,500. With lastReported 0 this
		// posts, and with a total of 2,400,000 it reports about 50 percent.
		progress[0] = start + count;
		if (progress[0] - lastReported > 1000000)
		{
			lastReported = progress[0];
			task.copier.eventBus.post(ActivityEvents.progress(descriptor.getId(), 100D * progress[0] / total));
		}
	}
}
