/*
 * Hands out one credentials provider for each distinct combination of endpoint, region, visibility
 * flag, access key ID and password, cached with no expiry. Each request overwrites that provider's
 * credentials with the ones passed in. Holders of a provider handed out earlier therefore see the
 * latest values.
 */
package de.lanteno.me.metadata;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

public class CredentialsCache {

	/**
	 * Takes the endpoint's place in the key when the endpoint is null, so all null endpoints share
	 * entries.
	 */
	private static final String NO_ENDPOINT = "___no-endpoint-specified___";

	private final Cache<String, CachedCredentials> providers = Caffeine.newBuilder().build();

	public AwsCredentialsProvider credentialsFor(URI endpoint, Region region, boolean credentialVisibility,
			String accessKeyId, String password, AwsCredentials credentials) {
		String key = cacheKey(endpoint, region, credentialVisibility, accessKeyId, password);
		// The loader runs only for a new key. An existing entry keeps its identity and gets the
		// new credentials on the next line.
		CachedCredentials provider = providers.get(key, ignore -> new CachedCredentials(credentials));
		provider.setCredentials(credentials);
		return provider;
	}

	public void invalidate(URI endpoint, Region region, boolean credentialVisibility, String accessKeyId, String password) {
		String key = cacheKey(endpoint, region, credentialVisibility, accessKeyId, password);
		providers.invalidate(key);
	}

	private String cacheKey(URI endpoint, Region region, boolean credentialVisibility, String accessKeyId, String password) {
		String endpointKey = endpoint == null ? NO_ENDPOINT : endpoint.toString();
		// Fields are joined with colons; region must be non-null because region.id() is called.
		return "%s:%s:%s:%s:%s".formatted(endpointKey, region.id(), credentialVisibility, accessKeyId, password);
	}

	private static class CachedCredentials implements AwsCredentialsProvider {
		/**
		 * Volatile, so credentials swapped in by one thread are seen by readers on others.
		 */
		private volatile AwsCredentials credentials;

		CachedCredentials(AwsCredentials credentials) {
			this.credentials = credentials;
		}

		void setCredentials(AwsCredentials credentials) {
			this.credentials = credentials;
		}

		@Override
		public AwsCredentials resolveCredentials() {
			return credentials;
		}
	}
}
