package de.lanteno.s3;

import java.net.URI;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.utils.http.SdkHttpUtils;

public record S3Location(String bucket, String key) {

    public static S3Location parse(URI uri) {
        // The SDK's URI parser is reached through a temporary client that is closed after each
        // call; a URI lacking a bucket or a key throws NoSuchElementException from orElseThrow.
        try (S3Client client = S3Client.builder()
                .region(Region.EU_WEST_1)
                .build()) {
            S3Uri s3Uri = client.utilities().parseUri(uri);
            return new S3Location(s3Uri.bucket().orElseThrow(), s3Uri.key().orElseThrow());
        }
    }

    /**
     * A location without a bucket: the root above all buckets.
     */
    public boolean isEmpty() {
        return bucket == null;
    }

    public URI toUri() {
        return URI.create("s3://" + this.bucket + "/" + SdkHttpUtils.urlEncodeIgnoreSlashes(this.key));
    }
}
