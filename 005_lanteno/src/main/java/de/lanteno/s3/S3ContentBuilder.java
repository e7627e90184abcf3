/*
 * Collects the S3 client, the object location and an optional region. When build is called, it
 * passes them, together with the settings inherited from BaseBuilder, to a new S3Content.
 */
package de.lanteno.s3;

import com.google.common.base.Preconditions;

import de.lanteno.vfs.Content;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * A builder for s3 content.
 * 
 */
public class S3ContentBuilder extends BaseBuilder<S3ContentBuilder> {

  private final S3AsyncClient s3Client;
  private final S3Location location;
  private Region region;

  /**
   * Both arguments are required, so a null fails here with NullPointerException instead of at the
   * first request.
   */
  S3ContentBuilder(S3AsyncClient s3Client, S3Location location) {
    Preconditions.checkNotNull(s3Client);
    Preconditions.checkNotNull(location);

    this.s3Client = s3Client;
    this.location = location;
  }

  public static S3ContentBuilder of(S3AsyncClient client, S3Location location) {
    return new S3ContentBuilder(client, location);
  }

  /**
   * Optional; if it is never set, build passes a null region.
   */
  public S3ContentBuilder region(Region region) {
    Preconditions.checkNotNull(region);
    this.region = region;
    return this;
  }

  public Region getRegion() {
    return region;
  }

  public S3AsyncClient getS3Client() {
    return s3Client;
  }

  public S3Location getLocation() {
    return location;
  }

  /**
   * Each call creates a new content object, so cached metadata and counters are not shared between
   * builds.
   */
  public Content build() {
    return new S3Content(s3Client, location, region, credentialsProvider,
        factory, cacheSize, chunkSize, extension);
  }

}
