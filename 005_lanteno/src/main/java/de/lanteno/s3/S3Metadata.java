/*
 * Holds an S3 object's modification time, length and media type. S3Volume builds it from a content
 * object's head data and returns it as BasicAttributes.
 */
package de.lanteno.s3;

import de.lanteno.vfs.BasicAttributes;
import de.lanteno.vfs.Digest;

import java.time.Instant;

/** Holds meta data on an S3 object. */
class S3Metadata implements BasicAttributes {

  /**
   * Unlike the other fields, this one is not final and is visible to subclasses and the package.
   */
  protected Digest mediaType;
  private final Instant lastModified;
  private final long contentLength;

  S3Metadata(Instant lastModified, long contentLength, Digest mediaType) {
    this.lastModified = lastModified;
    this.contentLength = contentLength;
    this.mediaType = mediaType;
  }

  @Override
  public Instant getLastModified() {
    return lastModified;
  }

  @Override
  public long getContentLength() {
    return contentLength;
  }

  @Override
  public Digest getMediaType() {
    return mediaType;
  }
  
}
