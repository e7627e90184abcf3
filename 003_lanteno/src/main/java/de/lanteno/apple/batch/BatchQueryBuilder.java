/*
 * Fluent builder for BatchQuery; each setter returns the builder so calls chain, and build takes
 * the values as they stand.
 */
package de.lanteno.apple.batch;

import de.lanteno.apple.job.Source;

public class BatchQueryBuilder {

	/**
	 * Must be set before the query reaches StatusPollProcess, whose argument builder reads its
	 * name or host.
	 */
	private Source cluster;
	private String jobId;
	private String batchId;
	/**
	 * Both numbers default to 1 and go to the tool as -timeout and -query when not set.
	 */
	private int timeout = 1;
	private int query = 1;

	public Source getCluster() {
		return cluster;
	}

	public BatchQueryBuilder setCluster(Source cluster) {
		this.cluster = cluster;
		return this;
	}

	public String getJobId() {
		return jobId;
	}

	public BatchQueryBuilder setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}

	public String getBatchId() {
		return batchId;
	}

	public BatchQueryBuilder setBatchId(String batchId) {
		this.batchId = batchId;
		return this;
	}

	public int getTimeout() {
		return timeout;
	}

	public BatchQueryBuilder setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public int getQuery() {
		return query;
	}

	public BatchQueryBuilder setQuery(int query) {
		this.query = query;
		return this;
	}

	public BatchQuery build() {
		return new BatchQuery(this);
	}
}
