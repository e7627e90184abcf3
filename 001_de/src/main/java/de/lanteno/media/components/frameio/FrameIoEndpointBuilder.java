package de.lanteno.media.components.frameio;

/**
 * The settings of a Frame.io client, as FrameIoConfigBuilder builds them: either the OAuth2
 * endpoints, client and user with their scopes, or a callback URL whose session authorizes each
 * request; and the upload's thread count, streaming and concurrency limit.
 */
public class FrameIoEndpointBuilder {

	private final String authorizationEndpoint;
	private final String tokenEndpoint;
	private final String revocationEndpoint;
	private final String clientId;
	private final String clientSecret;
	private final String userId;
	private final String[] scopes;
	private final String callbackUrl;
	private final boolean usePkce;
	private final int threadCount;
	private final boolean streaming;
	private final int concurrencyLimit;

	FrameIoEndpointBuilder(String authorizationEndpoint, String tokenEndpoint, String revocationEndpoint, String clientId,
			String clientSecret, String userId, String[] scopes, String callbackUrl, boolean usePkce, int threadCount,
			boolean streaming, int concurrencyLimit) {
		this.authorizationEndpoint = authorizationEndpoint;
		this.tokenEndpoint = tokenEndpoint;
		this.revocationEndpoint = revocationEndpoint;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.userId = userId;
		this.scopes = scopes;
		this.callbackUrl = callbackUrl;
		this.usePkce = usePkce;
		this.threadCount = threadCount;
		this.streaming = streaming;
		this.concurrencyLimit = concurrencyLimit;
	}

	public static FrameIoConfigBuilder builder() {
		return new FrameIoConfigBuilder();
	}

	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public String getRevocationEndpoint() {
		return revocationEndpoint;
	}

	public String getClientId() {
		return clientId;
	}

	/** Null when PKCE is used instead of a client secret. */
	public String getClientSecret() {
		return usePkce ? null : clientSecret;
	}

	public String getUserId() {
		return userId;
	}

	public String[] getScopes() {
		return scopes;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/** Zero or less means no limit. */
	public int getConcurrencyLimit() {
		return concurrencyLimit;
	}
}
