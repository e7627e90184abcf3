/*
 * Resolves S3 endpoints with the SDK's default provider but always substitutes the fixed region
 * for the one in the request parameters; S3Utils.applyOverrides installs it on individual
 * requests.
 */
package de.lanteno.s3;

import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.endpoints.Endpoint;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.endpoints.S3EndpointParams;
import software.amazon.awssdk.services.s3.endpoints.S3EndpointProvider;

class RegionEndpointProvider implements S3EndpointProvider {
    final Region region;
    private final S3EndpointProvider delegate;

    RegionEndpointProvider(Region region) {
        this.region = region;
        this.delegate = S3EndpointProvider.defaultProvider();
    }

    @Override
    public CompletableFuture<Endpoint> resolveEndpoint(S3EndpointParams endpointParams) {
        // The other endpoint parameters are kept, because toBuilder copies them and only the
        // region is replaced.
        return delegate.resolveEndpoint(endpointParams.toBuilder().region(region).build());
    }
}
