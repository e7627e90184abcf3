/*
 * Waits for a batch on a cluster by running the monitor tool again and again through a
 * StatusPollProcess until the batch reaches a final state. waitForBatch builds a BatchQuery and
 * registers a listener on the poll. The listener turns job progress into reporter ticks and
 * records the first FAILED or SUCCESSFUL batch status. The loop and the listener share that status
 * through an AtomicReference: it stops the loop and becomes the returned BatchResult.
 */
package de.lanteno.apple.batch;

import de.lanteno.apple.job.Source;
import de.lanteno.progress.ProgressReporter;
import de.lanteno.progress.ThrottledReporter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for the Batch Monitor command-line tool that serves to query the
 * status of a particular batch / job.
 */
public class BatchMonitor {

	/**
	 * Absolute path of the monitor tool; StatusPollProcess uses it as the executable it runs.
	 */
	private static final String batchMonitorPath = "/Applications/Utilities/Batch Monitor.app/Contents/MacOS/Batch Monitor";

	private static Logger logger = LoggerFactory.getLogger(BatchMonitor.class.getName());

	private BatchMonitor() {
	}

	public static BatchMonitor create() {
		return new BatchMonitor();
	}

	public StatusPollProcess newPoll(BatchQuery query) {
		return new StatusPollProcess(this, query);
	}

	public BatchResult waitForBatch(Source source, String batchId, String jobId, ProgressReporter progress) throws BatchException {
		final ThrottledReporter reporter = ThrottledReporter.wrapWithLabel(progress, "Waiting for batch " + batchId, 100L);
		final AtomicReference<BatchStatus> result = new AtomicReference<BatchStatus>();
		final AtomicInteger ticks = new AtomicInteger();
		BatchQuery query = BatchQuery.builder()
				.setCluster(source)
				.setBatchId(batchId)
				.setJobId(jobId)
				.build();
		StatusPollProcess poll = newPoll(query);
		poll.addListener(new StatusListener() {

			@Override
			public void onJobStatus(JobStatusUpdate update) {
				double percent = update.getPercentComplete2();
				// Ticks hold the whole percent already reported, so only the gain is sent. With 30
				// ticks, 37.6 percent gives a delta of 7 and ticks become 37; a later 37.9 then
				// gives a delta of 0.
				int delta = (int) (percent - ticks.get());
				if (delta > 0) {
					reporter.advance(delta);
					ticks.addAndGet(delta);
					logger.debug("reporting " + delta + " ticks");
				}
				logger.debug("Percent complete: " + percent + ", ticks reported: " + ticks.get());
			}

			@Override
			public void onBatchStatus(BatchStatusUpdate update) {
				// WAITING and PROCESSING leave the result null, so polling goes on.
				List<BatchStatus> doneStates = Arrays.asList(BatchStatus.FAILED, BatchStatus.SUCCESSFUL);
				if (doneStates.contains(update.getStatus2())) {
					result.set(update.getStatus2());
				}
			}
		});
		StatusPollRun run;
		// Each pass reruns the tool, and its output lines feed the listener above. Any exception
		// from the run, or a non-zero exit, ends the wait with BatchException.
		while (result.get() == null) {
			try {
				run = (StatusPollRun) poll.call();
			} catch (Exception ex) {
				throw new BatchException("Error executing status poll run", ex);
			}
			if (run.getExitValue() != 0) {
				throw new BatchException("Status poll run had non-zero exit value: " + run.getExitValue());
			}
		}
		return new BatchResult(result.get());
	}

	String getBatchMonitorPath() {
		return batchMonitorPath;
	}

}
