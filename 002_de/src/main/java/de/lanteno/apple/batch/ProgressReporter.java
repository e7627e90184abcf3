/*
 * Status listener that links parsed updates to the wait loop in BatchMonitor. Job updates advance
 * a progress monitor, and batch updates set the shared result once the batch ends.
 */
package de.lanteno.apple.batch;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import de.lanteno.progress.SubProgressMonitor;

class ProgressReporter implements StatusListener
{
	final AtomicInteger reportedTicks;
	final SubProgressMonitor progress;
	final AtomicReference result;
	final BatchMonitor monitor;
	ProgressReporter(BatchMonitor monitor,
			final AtomicInteger reportedTicks, final SubProgressMonitor progress,
			final AtomicReference result)
	{
		this.monitor = monitor;
		this.reportedTicks = reportedTicks;
		this.progress = progress;
		this.result = result;
	}

	@Override
	public void onJobStatus(JobStatusUpdate update) {
		double d = update.getPercentComplete();
		// Only the whole-number gain since the last report counts. With 30 ticks reported and 37.8
		// percent, delta is 7 and the counter moves to 37; a lower percentage is ignored.
		int delta = (int)(d - reportedTicks.get());
		if (delta > 0) {
			progress.worked(delta);
			reportedTicks.addAndGet(delta);
			BatchMonitor.LOG.debug("reporting "+delta+" ticks");
		}
		BatchMonitor.LOG.debug("Percent complete: "+d+", ticks reported: "+reportedTicks.get());
	}

	@Override
	public void onBatchStatus(BatchStatusUpdate update) {
		if (Arrays.asList(BatchStatus.FAILED, BatchStatus.SUCCESSFUL).contains(update.getStatus())) {
			result.set(update.getStatus());
		}
	}
}
