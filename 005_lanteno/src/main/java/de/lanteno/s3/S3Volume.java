/*
 * Provides read-only volume operations over S3. Each query builds an S3Location from the volume's
 * key and the path, then loads a content object through the client cache, so separate calls may
 * each send their own head request. A directory is recognised as a zero-length object whose key
 * ends in a slash and whose media type is the directory type. Mutating operations and listing
 * throw UnsupportedOperationException.
 */
package de.lanteno.s3;

import de.lanteno.vfs.AccessOption;
import de.lanteno.vfs.BasicAttributes;
import de.lanteno.vfs.CloseableIterable;
import de.lanteno.vfs.Content;
import de.lanteno.vfs.CopyOption;
import de.lanteno.vfs.Entry;
import de.lanteno.vfs.FilePath;
import de.lanteno.volume.VolumeOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/**
 * Volume path implementation using the S3 api. The bucket used is set on construction. A key can be
 * chained to it. I.e. /com/mycompany/reports/index.html.
 * 
 */
public class S3Volume implements VolumeOperations {

  final String key;
  private final S3ClientCache bucketConfig;
  private final ClientResolver credentials;
  /**
   * Attributes filled by the first getMetaData call and reused afterwards.
   */
  private BasicAttributes metadata;

  S3Volume(String key, S3ClientCache bucketConfig, ClientResolver credentials) {
    this.key = key;
    this.bucketConfig = bucketConfig;
    this.credentials = credentials;
  }

  @Override
  public void createDirectory(FilePath path) {
    throw new UnsupportedOperationException("Read only volume!");
  }

  @Override
  public void delete2(FilePath path) {
    throw new UnsupportedOperationException("Read only volume!");
  }

  @Override
  public boolean exists(FilePath path) {
    try {
      // isFile is tried first; isDirectory is only queried when the plain key is missing or is a
      // directory marker.
      return isFile(path) || isDirectory(path);
    }
    catch (Exception e) {
      // the head request may rethrow an undeclared IOException
      if (e instanceof IOException) {
        return false;
      }
      throw e;
    }
  }

  @Override
  public boolean isReadable(FilePath path) {
    return false;
  }

  @Override
  public boolean isWritable(FilePath path) {
    return exists(path);
  }

  @Override
  public boolean isExecutable(FilePath path) {
    return false;
  }
  
  @Override
  public boolean isDirectory(FilePath path) {
    // Looks up the path with a trailing slash, so docs becomes docs/; the object must have both
    // zero length and the directory media type.
    Content content = loadContent(new S3Location(this.key, path.toString() + "/"));
    try {
      return content.getContentLength() == 0
          && S3Content.directoryContentType.equals(content.getContentType());
    } catch (NoSuchKeyException e) {
      return false;
    }
  }
  
  @Override
  public boolean isFile(FilePath path) {
    Content content = loadContent(toS3Location(path));
    try {
      // A missing key surfaces as NoSuchKeyException from the head request and counts as not a
      // file; any existing object without the directory type is a file.
      return !S3Content.directoryContentType.equals(content.getContentType());
    } catch (NoSuchKeyException e) {
      return false;
    }
  }

  @Override
  public CloseableIterable<FilePath> listChildren(FilePath dir) {
    throw new UnsupportedOperationException("List operation not implemented!");
  }

  @Override
  public void createFile(FilePath path) {
    throw new UnsupportedOperationException("Read only volume!");    
  }

  @Override
  public void touch(FilePath path) {
    throw new UnsupportedOperationException("Read only volume!");
  }

  @Override
  public void copyTo(FilePath from, Entry to, CopyOption... options) {
    throw new UnsupportedOperationException("Read only volume!");
  }

  @Override
  public InputStream openInputStream(FilePath filePath) {
    return Channels.newInputStream(openReadChannel(filePath));
  }

  @Override
  public OutputStream openOutputStream(FilePath filePath, AccessOption... options) {
    throw new UnsupportedOperationException("Read only volume!");
  }

  @Override
  public ReadableByteChannel openReadChannel(FilePath filePath) {
    return loadContent(toS3Location(filePath)).openReadChannel();
  }

  @Override
  public WritableByteChannel openWriteChannel(FilePath filePath, AccessOption... options) {
    throw new UnsupportedOperationException("Read only volume!");
  }

  @Override
  public URI toUri(FilePath filePath) {
    return toS3Location(filePath).toUri();
  }

  @Override
  public URL toUrl(FilePath filePath, String... names) {
    return null;
  }

  @Override
  public boolean isLinkedTo(FilePath filePath, Entry entry) {
    if (entry instanceof S3Resource) {
      var other = (S3Resource) entry;
      // The same path is resolved in both volumes, and equal locations mean the entry points at
      // the same object.
      return toS3Location(filePath).equals(other.volumePath.toS3Location(filePath));
    }
    return false;
  }
  
  @Override
  public synchronized <T> T getMetaData(FilePath filepath, Class<T> typeToken) {
    // Only BasicAttributes is supported; any other type token returns null without a request.
    if (!BasicAttributes.class.equals(typeToken)) {
      return null;
    }

    // Built on the first request from the content's head data and returned for every later call on
    // this volume.
    if (metadata == null) {
      var content = loadContent(toS3Location(filepath));
      metadata = new S3Metadata(content.getLastModified().toInstant(), content.getContentLength(),
          content.getContentType());
    }

    return typeToken.cast(metadata);
  }

  private S3Location toS3Location(FilePath filePath) {
    String path = filePath.toString();
    // Only one leading slash is removed, so "/reports/a.html" becomes "reports/a.html".
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    return new S3Location(key, path);
  }

  private Content loadContent(S3Location location) {
    // With a resolver, the content is loaded through it; otherwise the cache's own lookup is used.
    return credentials != null ? 
        bucketConfig.getContent(location, credentials) : 
        bucketConfig.getContent(location);
  }

}
