/*
 * Collects auth and upload settings through chained setters and builds the FrameIoEndpointBuilder
 * that the client reads. There are two modes. With a callback URL, every OAuth field is passed on
 * as null. Without one, each OAuth field is checked and a missing one throws. Upload defaults are
 * 10 threads, streaming on and no limit on concurrent reads.
 */
package de.lanteno.media.components.frameio;

import com.google.common.base.Preconditions;

public class FrameIoConfigBuilder {
	private String authorizationEndpoint;
	private String tokenEndpoint;
	private String revocationEndpoint;
	private String clientId;
	private String clientSecret;
	private String userId;
	/**
	 * The setter stores the given array itself, not a copy.
	 */
	private String[] scopes;
	/**
	 * When true, the client secret is not required and is passed on as null.
	 */
	private boolean usePkce;
	private int threadCount;
	private boolean streaming;
	/**
	 * Zero or negative means the client creates no semaphore for buffered reads.
	 */
	private int concurrencyLimit;
	/**
	 * A non-null value switches build() to the callback-session mode.
	 */
	private String callbackUrl;

	/**
	 * Package-private, so only code in this package can create a builder.
	 */
	FrameIoConfigBuilder() {
		this.callbackUrl = null;
		this.threadCount = 10;
		this.streaming = true;
		this.concurrencyLimit = -1;
	}

	public int getThreadCount() {
		return this.threadCount;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setThreadCount(int threadCount) {
		this.threadCount = threadCount;
		return this;
	}

	public boolean isStreaming() {
		return this.streaming;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setStreaming(boolean streaming) {
		this.streaming = streaming;
		return this;
	}

	public int getConcurrencyLimit() {
		return this.concurrencyLimit;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setConcurrencyLimit(int concurrencyLimit) {
		this.concurrencyLimit = concurrencyLimit;
		return this;
	}

	public String getCallbackUrl() {
		return this.callbackUrl;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
		return this;
	}

	public String getAuthorizationEndpoint() {
		return this.authorizationEndpoint;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setAuthorizationEndpoint(String authorizationEndpoint) {
		this.authorizationEndpoint = authorizationEndpoint;
		return this;
	}

	public boolean isUsePkce() {
		return this.usePkce;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setUsePkce(boolean usePkce) {
		this.usePkce = usePkce;
		return this;
	}

	public String getTokenEndpoint() {
		return this.tokenEndpoint;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;
		return this;
	}

	public String getRevocationEndpoint() {
		return this.revocationEndpoint;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setRevocationEndpoint(String revocationEndpoint) {
		this.revocationEndpoint = revocationEndpoint;
		return this;
	}

	public String getClientId() {
		return this.clientId;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public String getClientSecret() {
		return this.clientSecret;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	public String getUserId() {
		return this.userId;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String[] getScopes() {
		return this.scopes;
	}

	@SuppressWarnings("unused")
	public FrameIoConfigBuilder setScopes(String[] scopes) {
		this.scopes = scopes;
		return this;
	}

	public FrameIoEndpointBuilder build() {
		// A null callback URL selects the OAuth branch, where checkNotNull throws
		// NullPointerException with its message for the first missing value. For example, usePkce
		// true with no secret builds, while usePkce false with no secret fails.
		return this.callbackUrl == null
				? new FrameIoEndpointBuilder(Preconditions.checkNotNull(this.authorizationEndpoint, "Authorization endpoint is required"),
				Preconditions.checkNotNull(this.tokenEndpoint, "Token endpoint is required"),
				Preconditions.checkNotNull(this.revocationEndpoint, "Token revocation endpoint is required"),
				Preconditions.checkNotNull(this.clientId, "Client ID is required"),
				usePkce ? null : Preconditions.checkNotNull(this.clientSecret, "Client Secret or use of PKCE is required"),
				Preconditions.checkNotNull(this.userId, "User ID is required"),
				Preconditions.checkNotNull(this.scopes, "Scopes are required"),
				null,
				this.usePkce,
				this.threadCount,
				this.streaming,
				this.concurrencyLimit)
				: new FrameIoEndpointBuilder(null,
				null,
				null,
				null,
				null,
				null,
				null,
				this.callbackUrl,
				this.usePkce,
				this.threadCount,
				this.streaming,
				this.concurrencyLimit);
	}
}
