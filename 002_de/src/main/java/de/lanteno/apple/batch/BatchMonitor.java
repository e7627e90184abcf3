/*
 * Waits for a batch to finish by running an external status poll process again and again and
 * listening to its parsed output. waitForBatch builds a request and attaches a ProgressReporter
 * that shares an atomic result and a tick counter with the loop. It then calls the same runner
 * until the reporter records a final status. Job updates advance a sub-monitor of 100 ticks on the
 * way.
 */
package de.lanteno.apple.batch;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.apple.cluster.Cluster;
import de.lanteno.progress.ProgressMonitor;
import de.lanteno.progress.SubProgressMonitor;

public class BatchMonitor {
	
	private static final String MONITOR_PATH = "/Applications/Utilities/Batch Monitor.app/Contents/MacOS/Batch Monitor";
	
	static Logger LOG = LoggerFactory.getLogger(BatchMonitor.class.getName());
	
	private BatchMonitor() {
		
	}
	
	public static BatchMonitor newInstance() {
		return new BatchMonitor();
	}

	public StatusPollProcess createRunner(BatchRequest request) {
		return new StatusPollProcess(this,request);
	}
	
	/**
	 * An exception from a run, or a non-zero exit value, ends the wait with BatchException. A
	 * clean run that yields no final status simply leads to another run.
	 */
	public BatchResult waitForBatch(Cluster server, String batchName, String batchId, ProgressMonitor parent) throws BatchException {
		final SubProgressMonitor pi = SubProgressMonitor.create(parent, "Waiting for batch "+batchName, 100L);
		final AtomicReference<BatchStatus> result = new AtomicReference<>();
		final AtomicInteger reportedTicks = new AtomicInteger();
		final StatusPollProcess instance = createRunner(BatchRequest.builder().setServer(server).setClusterId(batchId).setClusterName(batchName).build());
		instance.addListener(new ProgressReporter(this, reportedTicks, pi, result));
		while (result.get() == null)
		{
			ExitResult status;
			try {
				status = (ExitResult) instance.call();
			}
			catch (Exception e) {
				throw new BatchException("Error executing status poll run", e);
			}
			if (status.getExitValue() != 0) {
				throw new BatchException("Status poll run had non-zero exit value: "+status.getExitValue());
			}
			
		}
		return new BatchResult(result.get());
	}

	String getMonitorPath() {
		return MONITOR_PATH;
	}

}
