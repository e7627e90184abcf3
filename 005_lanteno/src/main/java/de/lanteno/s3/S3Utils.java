/*
 * Helpers for S3 URIs and per-request overrides. isS3Uri accepts the s3 scheme, or https with a
 * host ending in amazonaws.com. applyOverrides puts an endpoint provider and credentials on a
 * request's override configuration when they are given.
 */
package de.lanteno.s3;

import com.google.common.base.Strings;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.services.s3.model.S3Request;

public class S3Utils {
    public static final String S3_SCHEME = "s3";
    public static final String AMAZON_HOST_SUFFIX = "amazonaws.com";

    private static final Logger log = LoggerFactory.getLogger(S3Utils.class);

    public static boolean isS3Uri(URI uri) {
        return uri.getScheme().equals(S3_SCHEME)
            || uri.getScheme().equals("https") && !Strings.isNullOrEmpty(uri.getHost()) && uri.getHost().endsWith(
                AMAZON_HOST_SUFFIX);
    }

    /**
     * Each provider is optional, and a null one leaves the client's own setting for that request.
     * The builder is returned so the call can be chained before build().
     */
    static <T extends S3Request.Builder> T applyOverrides(T builder, RegionEndpointProvider regionProvider,
                                                          AwsCredentialsProvider credentialsProvider) {
        builder.overrideConfiguration(c -> {
            if (regionProvider != null) {
                log.debug("Overriding endpoint region for request with: {}", regionProvider.region);
                c.endpointProvider(regionProvider);
            }

            if (credentialsProvider != null) {
                log.debug("Overriding credentialsProvider for request with: {}", credentialsProvider);
                c.credentialsProvider(credentialsProvider);
            }
        });
        return builder;
    }
}
