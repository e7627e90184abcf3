/*
 * Fluent builder that collects server, cluster name and id, timeout and query for a BatchRequest;
 * each setter returns the builder for chaining.
 */
package de.lanteno.apple.batch;

import de.lanteno.apple.cluster.Cluster;

public class BatchRequestBuilder {
	
	private Cluster server;
	private String clusterName;
	private String clusterId;
	/**
	 * Timeout and query are 1 unless the caller sets them.
	 */
	private int timeout = 1;
	private int query = 1;
	public Cluster getServer() {
		return server;
	}
	public BatchRequestBuilder setServer(Cluster server) {
		this.server = server;
		return this;
	}
	public String getClusterName() {
		return clusterName;
	}
	public BatchRequestBuilder setClusterName(String clusterName) {
		this.clusterName = clusterName;
		return this;
	}
	public String getClusterId() {
		return clusterId;
	}
	public BatchRequestBuilder setClusterId(String clusterId) {
		this.clusterId = clusterId;
		return this;
	}
	public int getTimeout() {
		return timeout;
	}
	public BatchRequestBuilder setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
	public int getQuery() {
		return query;
	}
	public BatchRequestBuilder setQuery(int query) {
		this.query = query;
		return this;
	}
	
	/**
	 * The request receives the builder itself, so set every value before calling build.
	 */
	public BatchRequest build() {
		return new BatchRequest(this);
	}
	

}
