/*
 * Exposes S3 storage as a volume. It builds one S3Volume from the key, client cache and optional
 * resolver, names itself after that key, and hands every operation to the volume.
 */
package de.lanteno.s3;

import de.lanteno.volume.AbstractVolume;
import de.lanteno.volume.VolumeOperations;

/**
 * S3 volume resource.
 * 
 */
public class S3Resource extends AbstractVolume {

  final S3Volume volumePath;
  
  private S3Resource(String key, S3ClientCache bucketConfig, ClientResolver credentials) {
    volumePath = new S3Volume(key, bucketConfig, credentials);
    setName(volumePath.key);
  }

  public String getName3() {
    return volumePath.key;
  }

  /**
   * Without a resolver, the volume loads content through the cache's default lookup.
   */
  public static S3Resource of(String key, S3ClientCache bucketConfig) {
    return new S3Resource(key, bucketConfig, null);
  }

  public static S3Resource of(String key, S3ClientCache bucketConfig, ClientResolver credentials) {
    return new S3Resource(key, bucketConfig, credentials);
  }

  @Override
  public VolumeOperations getOperations() {
    return volumePath;
  }
}
