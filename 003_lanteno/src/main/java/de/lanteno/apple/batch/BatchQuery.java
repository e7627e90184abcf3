/*
 * Parameters of one status poll: the cluster, job and batch ids, and the timeout and query
 * numbers, fixed once built from a BatchQueryBuilder.
 */
package de.lanteno.apple.batch;

import de.lanteno.apple.job.Source;

public class BatchQuery {

	private final Source cluster;
	private final String jobId;
	private final String batchId;
	private final int timeout;
	private final int query;

	/**
	 * Copies the builder's current values, so later builder changes don't reach this query.
	 */
	public BatchQuery(BatchQueryBuilder builder) {
		cluster = builder.getCluster();
		jobId = builder.getJobId();
		batchId = builder.getBatchId();
		timeout = builder.getTimeout();
		query = builder.getQuery();
	}

	public Source getCluster() {
		return cluster;
	}

	public String getJobId() {
		return jobId;
	}

	public String getBatchId() {
		return batchId;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getQuery() {
		return query;
	}

	public static BatchQueryBuilder builder() {
		return new BatchQueryBuilder();
	}
}
