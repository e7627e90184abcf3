/*
 * Turns one line of status output into a job or batch update. Each parse method finds the tag's
 * body with its tag pattern and splits it into key/value attributes. It then converts the known
 * keys into status, numbers, ids and priority. A line without the tag yields null, which callers
 * read as no update.
 */
package de.lanteno.apple.batch;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.lanteno.apple.cluster.Priority;

class StatusLineParser {
	
	private static final String STATUS_KEY = "status";
	private static final String PRIORITY_KEY = "priority";
	private static final String NAME_KEY = "name";
	private static final String JOB_ID_KEY = "jobid";
	private static final String BATCH_ID_KEY = "batchid";
	private static final String SENT_BY_KEY = "sentBy";
	private static final String TIME_REMAINING_KEY = "timeRemainingSeconds";
	private static final String TIME_ELAPSED_KEY = "timeElapsedSeconds";
	private static final String PERCENT_COMPLETE_KEY = "percentComplete";
	
	private static final Pattern JOB_STATUS_PATTERN = buildTagPattern("jobStatus");
	private static final Pattern BATCH_STATUS_PATTERN = buildTagPattern("batchStatus");
	/**
	 * Keys match word characters only. A value is any text between the quotes, so a dot, space or
	 * minus sign is captured as well.
	 */
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("(\\w*)=\"([^\"]*)\"");
	
	/**
	 * The body capture is greedy. For <jobStatus a="1" b="2" /jobStatus>, group 1 is a="1" b="2";
	 * a space must come before the closing marker.
	 */
	private static Pattern buildTagPattern(String tag) {
		return Pattern.compile("<"+tag+" (.*) /"+tag+">");
	}
	
	public BatchStatusUpdate parseBatchStatus(String batchProperties)
	{
		final Matcher matcher = BATCH_STATUS_PATTERN.matcher(batchProperties);
		if (!matcher.find()) {
			return null;
		}
		
		final Map<String, String> attMap = parseAttributes(matcher.group(1));

		// percentComplete and timeElapsedSeconds must be present and numeric, or Double.valueOf
		// throws; a missing timeRemainingSeconds becomes 0.0.
		return new BatchStatusUpdate(
				parseStatus(attMap),
				parseSubmissionTime(attMap),
				Double.valueOf(attMap.get(PERCENT_COMPLETE_KEY)), 
				Double.valueOf(attMap.get(TIME_ELAPSED_KEY)),
				parseTimeRemaining(attMap),
				attMap.get(SENT_BY_KEY),
				attMap.get(BATCH_ID_KEY),
				attMap.get(NAME_KEY));
	}


	/**
	 * A missing status gives null. Otherwise the first constant, in declaration order, whose
	 * lowercased name begins the lowercased value wins, so "Successful." maps to SUCCESSFUL. No
	 * match throws IllegalArgumentException.
	 */
	private BatchStatus parseStatus(final Map<String, String> attMap) {
		final String statAtt = attMap.get(STATUS_KEY);
		if (statAtt == null) {
			return null;
		}
		for (BatchStatus b : BatchStatus.values()) {
			if (statAtt.toLowerCase().startsWith(b.name().toLowerCase())) {
				return b;
			}
		}
		throw new IllegalArgumentException("could not parse status from "+attMap);
	}
	
	private double parseTimeRemaining(final Map<String, String> attMap)
	{
		final String timeRemAtt = attMap.get(TIME_REMAINING_KEY);
		return timeRemAtt == null ? 0.0 : Double.valueOf(timeRemAtt);
	}

	/**
	 * Package-private counterpart of parseBatchStatus for jobStatus tags; it also reads the job id
	 * and the priority.
	 */
	JobStatusUpdate parseJobStatus(String jobProperties)
	{
		final Matcher matcher = JOB_STATUS_PATTERN.matcher(jobProperties);
		if (!matcher.find()) {
			return null;
		}
		
		final Map<String, String> attMap = parseAttributes(matcher.group(1));

		return new JobStatusUpdate(
				parseStatus(attMap),
				parseSubmissionTime(attMap),
				Double.valueOf(attMap.get(PERCENT_COMPLETE_KEY)), 
				Double.valueOf(attMap.get(TIME_ELAPSED_KEY)),
				parseTimeRemaining(attMap),
				attMap.get(SENT_BY_KEY),
				attMap.get(BATCH_ID_KEY),
				attMap.get(JOB_ID_KEY),
				attMap.get(NAME_KEY),
				parsePriority(attMap));
	}

	private long parseSubmissionTime(Map<String, String> attMap)
	{
		// TODO: parse submission time
		return -1;
	}

	/**
	 * Matches like parseStatus, by case-insensitive name prefix in declaration order; an unknown
	 * value throws IllegalArgumentException.
	 */
	private Priority parsePriority(Map<String, String> attMap)
	{
		final String prio = attMap.get(PRIORITY_KEY);
		for (Priority p : Priority.values()) {
			if (prio.toLowerCase().startsWith(p.name().toLowerCase())) {
				return p;
			}
		}
		throw new IllegalArgumentException("could not parse priority value "+attMap);
	}

	/**
	 * A later occurrence of a key overwrites an earlier one, and text outside key="value" pairs is
	 * ignored.
	 */
	private Map<String, String> parseAttributes(final String attString) 
	{
		final Map<String, String> attMap = new HashMap<String, String>();
		final Matcher attMatcher = ATTRIBUTE_PATTERN.matcher(attString);
		while (attMatcher.find()) {
			attMap.put(attMatcher.group(1), attMatcher.group(2));
		}
		StatusPollProcess.LOG.debug("parsed attributes "+attMap);
		return attMap;
	}
	
}
