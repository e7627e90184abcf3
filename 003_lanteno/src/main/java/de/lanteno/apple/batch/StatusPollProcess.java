/*
 * Runs the monitor tool for one BatchQuery and turns its output lines into status callbacks. The
 * constructor fixes the command-line arguments and hooks a line listener, so each line goes to
 * parseLine. There OutputParser matches a jobStatus or batchStatus element, splits its key="value"
 * attributes and builds the update handed to every registered StatusListener. The exit status
 * becomes a StatusPollRun through createResult. Listeners must be added before the process runs to
 * see its lines.
 */
package de.lanteno.apple.batch;

import com.google.common.base.Preconditions;

import de.lanteno.apple.job.Priority;
import de.lanteno.process.ExternalProcess;
import de.lanteno.process.LineListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusPollProcess extends ExternalProcess {

	/**
	 * Copy-on-write set: adding a listener during dispatch doesn't disturb the loops in parseLine,
	 * and adding the same listener twice registers it once.
	 */
	private Set<StatusListener> listeners = new CopyOnWriteArraySet<StatusListener>();

	private final BatchQuery query;

	private static Logger logger = LoggerFactory.getLogger(StatusPollProcess.class.getName());

	StatusPollProcess(BatchMonitor batchMonitor, BatchQuery query) {
		super(batchMonitor.getBatchMonitorPath());
		// Checked before buildArguments, which reads the query.
		Preconditions.checkNotNull(query);
		this.query = query;
		setArguments(buildArguments());
		addLineListener(new LineListener() {

			@Override
			public void lineAvailable(String line) {
				parseLine(line);
			}
		});
	}

	public void addListener(StatusListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * A line holding both elements yields both callbacks, job first; a line with neither is
	 * ignored. Parse exceptions escape parseLine.
	 */
	private void parseLine(String line) {
		logger.debug("processing output line " + line);
		OutputParser parser = new OutputParser();
		JobStatusUpdate jobStatus = parser.parseJobStatus(line);
		if (jobStatus != null) {
			for (StatusListener listener : this.listeners) {
				listener.onJobStatus(jobStatus);
			}
		}
		BatchStatusUpdate batchStatus = parser.parseBatchStatus(line);
		if (batchStatus != null) {
			for (StatusListener listener : this.listeners) {
				listener.onBatchStatus(batchStatus);
			}
		}
	}

	/**
	 * A cluster name wins over the host. For example, name "render" gives -clustername render
	 * -jobid J -batchid B -timeout 1 -query 1; null ids are added as null entries.
	 */
	private List<String> buildArguments() {
		List<String> args = new ArrayList<>();
		if (query.getCluster().getName() != null) {
			args.add("-clustername");
			args.add(query.getCluster().getName());
		} else {
			args.add("-clusterid");
			args.add(query.getCluster().getHost());
		}
		args.add("-jobid");
		args.add(query.getJobId());
		args.add("-batchid");
		args.add(query.getBatchId());
		args.add("-timeout");
		args.add(String.valueOf(query.getTimeout()));
		args.add("-query");
		args.add(String.valueOf(query.getQuery()));
		return args;
	}

	/**
	 * Overridable hook for the run object that createResult returns.
	 */
	protected StatusPollRun newRun(int exitStatus) {
		return new StatusPollRun(exitStatus);
	}

	@Override
	protected Object createResult(int exitStatus) {
		return newRun(exitStatus);
	}

	private static class OutputParser {

		private static final String statusKey = "status";
		private static final String priorityKey = "priority";
		private static final String nameKey = "name";
		private static final String jobIdKey = "jobid";
		private static final String batchIdKey = "batchid";
		private static final String sentByKey = "sentBy";
		private static final String timeRemainingKey = "timeRemainingSeconds";
		private static final String timeElapsedKey = "timeElapsedSeconds";
		private static final String percentCompleteKey = "percentComplete";
		// allow empty attributes ==> (.*) instead of (.+)
		private static final Pattern jobStatusPattern = compilePattern("jobStatus");
		private static final Pattern batchStatusPattern = compilePattern("batchStatus");
		/**
		 * Keys match word characters only. A value is any text between the quotes, so a dot or a
		 * space is captured as well.
		 */
		private static final Pattern attributePattern = Pattern.compile("(\\w*)=\"([^\"]*)\"");

		/**
		 * For "batchStatus" this gives <batchStatus (.*) /batchStatus>. find locates it anywhere
		 * in the line, and the greedy group takes all text up to the last closing tag.
		 */
		private static Pattern compilePattern(String tag) {
			return Pattern.compile("<" + tag + " (.*) /" + tag + ">");
		}

		/**
		 * A missing or non-numeric percentComplete or timeElapsedSeconds makes Double.valueOf
		 * throw; a missing timeRemainingSeconds becomes 0.0.
		 */
		public BatchStatusUpdate parseBatchStatus(String line) {
			Matcher matcher = batchStatusPattern.matcher(line);
			if (!matcher.find()) {
				return null;
			}
			final String attrs = matcher.group(1);
			Map<String, String> attributes = parseAttributes(attrs);
			return new BatchStatusUpdate(parseStatus(attributes), parseSubmissionTime(attributes), Double.valueOf(attributes.get(percentCompleteKey)),
					Double.valueOf(attributes.get(timeElapsedKey)), parseTimeRemaining(attributes), attributes.get(sentByKey), attributes.get(batchIdKey), attributes.get(nameKey));
		}

		/**
		 * Matches by case-insensitive prefix, so "Processing" or "processing 3 of 5" yields
		 * PROCESSING. An absent status gives null, and any other text throws
		 * IllegalArgumentException.
		 */
		private BatchStatus parseStatus(Map<String, String> attributes) {
			String statusStr = attributes.get(statusKey);
			if (statusStr == null) {
				return null;
			}
			for (BatchStatus batchStatus : BatchStatus.values()) {
				if (statusStr.toLowerCase().startsWith(batchStatus.name().toLowerCase())) {
					return batchStatus;
				}
			}
			throw new IllegalArgumentException("could not parse status from " + attributes);
		}

		private double parseTimeRemaining(Map<String, String> attributes) {
			String timeRemainingStr = attributes.get(timeRemainingKey);
			if (timeRemainingStr == null) {
				return 0.0d;
			}
			return Double.valueOf(timeRemainingStr);
		}

		JobStatusUpdate parseJobStatus(String line) {
			Matcher matcher = jobStatusPattern.matcher(line);
			if (!matcher.find()) {
				return null;
			}
			final String attrs = matcher.group(1);
			Map<String, String> attributes = parseAttributes(attrs);
			return new JobStatusUpdate(parseStatus(attributes), parseSubmissionTime(attributes), Double.valueOf(attributes.get(percentCompleteKey)),
					Double.valueOf(attributes.get(timeElapsedKey)), parseTimeRemaining(attributes), attributes.get(sentByKey), attributes.get(batchIdKey), attributes.get(jobIdKey),
					attributes.get(nameKey), parsePriority(attributes));
		}

		// the submission time is not parsed from the output
		private long parseSubmissionTime(Map<String, String> attributes) {
			// Every update therefore carries -1 as its submission time.
			return -1;
		}

		/**
		 * A job line must carry a priority attribute: without one, str is null and the lowercase
		 * call throws. Text matching no Priority name throws IllegalArgumentException.
		 */
		private Priority parsePriority(Map<String, String> attributes) {
			String str = attributes.get(priorityKey);
			for (Priority priority : Priority.values()) {
				if (str.toLowerCase().startsWith(priority.name().toLowerCase())) {
					return priority;
				}
			}
			throw new IllegalArgumentException("could not parse priority value " + attributes);
		}

		/**
		 * Collects each key="value" pair in order, and a repeated key keeps its last value. For
		 * example, status="Successful" percentComplete="100" gives {status=Successful,
		 * percentComplete=100}.
		 */
		private Map<String, String> parseAttributes(String attrs) {
			Map<String, String> attributes = new HashMap<>();
			Matcher attributeMatcher = attributePattern.matcher(attrs);
			while (attributeMatcher.find()) {
				attributes.put(attributeMatcher.group(1), attributeMatcher.group(2));
			}
			logger.debug("parsed attributes " + attributes);
			return attributes;
		}
	}
}
