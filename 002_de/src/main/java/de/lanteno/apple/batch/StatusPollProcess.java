/*
 * Runs the external batch monitor tool for one request and turns its output into status events.
 * The constructor fixes the command arguments and registers an OutputForwarder, so every output
 * line lands in handleOutputLine. That method parses the line and notifies each registered
 * listener. The result of a run is an ExitResult holding the process exit value.
 */
package de.lanteno.apple.batch;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.process.ProcessRunner;

public class StatusPollProcess extends ProcessRunner
{
	
	/**
	 * Copy-on-write set: equal listeners are kept once, and dispatch iterates over a snapshot, so
	 * a listener added during a callback is reached from the next line on.
	 */
	private Set<StatusListener> listeners = new CopyOnWriteArraySet<StatusListener>();
	private final BatchRequest request;
	
	static Logger LOG = LoggerFactory.getLogger(StatusPollProcess.class.getName());
	
	StatusPollProcess(BatchMonitor controller, BatchRequest request) {
		super(controller.getMonitorPath());
		Preconditions.checkNotNull(request);
		this.request = request;
		setArguments(buildArguments());
		addLineListener(new OutputForwarder(this));
	}

	public void addListener(StatusListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * A fresh parser is used for each line. A line that holds both tags notifies job listeners
	 * before batch listeners.
	 */
	void handleOutputLine(String line) {
		LOG.debug("processing output line "+line);
		final StatusLineParser parser = new StatusLineParser();
		final JobStatusUpdate jobUpdate = parser.parseJobStatus(line);
		if (jobUpdate != null) {
			for (StatusListener l : listeners) {
				l.onJobStatus(jobUpdate);
			}
		}
		final BatchStatusUpdate batchUpdate = parser.parseBatchStatus(line);
		if (batchUpdate != null) {
			for (StatusListener l : listeners) {
				l.onBatchStatus(batchUpdate);
			}
		}
	}

	/**
	 * The cluster name is preferred; the id is passed only when the name is null. The job id,
	 * batch id, timeout and query follow in that order.
	 */
	private List<String> buildArguments()
	{
		final List<String> result = new ArrayList<String>();
		if (request.getServer().getClusterName() != null) {
			result.add("-clustername");
			result.add(request.getServer().getClusterName());
		}
		else {
			result.add("-clusterid");
			result.add(request.getServer().getClusterId());
		}
		result.add("-jobid");
		result.add(request.getJobId());
		result.add("-batchid");
		result.add(request.getBatchId());
		result.add("-timeout");
		result.add(String.valueOf(request.getTimeout()));
		result.add("-query");
		result.add(String.valueOf(request.getQuery()));
		return result;
	}
	
	protected ExitResult createExitResult(int exitValue)
	{
		return new ExitResult(exitValue);
	}

	/**
	 * Delegates to createExitResult, so a subclass can change the result by overriding that method
	 * alone.
	 */
	@Override
	protected Object createResult(int exitValue)
	{
		return createExitResult(exitValue);
	}
	
}
