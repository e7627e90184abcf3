/*
 * Recognises S3 URIs and attaches per-request overrides of endpoint region and credentials to an
 * S3 request builder. RegionEndpointProvider resolves endpoints with the SDK's default provider
 * but forces its own region into the parameters. This lets a request target a bucket region
 * different from the client's.
 */
package de.lanteno.s3;

import com.google.common.base.Strings;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.endpoints.Endpoint;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.endpoints.S3EndpointParams;
import software.amazon.awssdk.services.s3.endpoints.S3EndpointProvider;
import software.amazon.awssdk.services.s3.model.S3Request;

public class S3Support {
    public static final String SCHEME = "s3";
    public static final String AMAZON_HOST = "amazonaws.com";

    private static final Logger LOG = LoggerFactory.getLogger(S3Support.class);

    public static boolean isS3Uri(URI uri) {
        // && binds tighter than ||, so any s3 URI passes, while an https URI also needs a
        // non-empty host ending in amazonaws.com. A URI with no scheme makes getScheme() return
        // null, and this throws NullPointerException.
        return (uri.getScheme().equals(SCHEME) || uri.getScheme().equals("https") && !Strings.isNullOrEmpty(uri.getHost()) && uri.getHost().endsWith(AMAZON_HOST));
    }

    static <T extends S3Request.Builder> T applyOverrides(T builder, RegionEndpointProvider epp, AwsCredentialsProvider cp) {
        // A null endpoint provider or credentials provider leaves the client's own setting in
        // effect for that request.
        builder.overrideConfiguration(conf -> {
            if (epp != null) {
                LOG.debug("Overriding endpoint region for request with: {}", epp.region);
                conf.endpointProvider(epp);
            }
            if (cp != null) {
                LOG.debug("Overriding credentialsProvider for request with: {}", cp);
                conf.credentialsProvider(cp);
            }
        });
        return builder;
    }

    static class RegionEndpointProvider implements S3EndpointProvider {

        private final Region region;
        private final S3EndpointProvider delegate;

        RegionEndpointProvider(Region region) {
            this.region = region;
            this.delegate = S3EndpointProvider.defaultProvider();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CompletableFuture<Endpoint> resolveEndpoint(S3EndpointParams params) {
            // Only the region is replaced; every other parameter, such as bucket and path style,
            // is copied from the incoming ones.
            return delegate.resolveEndpoint(params.toBuilder().region(region).build());
        }
    }
}
