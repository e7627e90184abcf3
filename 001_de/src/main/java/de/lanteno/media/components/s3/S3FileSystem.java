/*
 * Presents S3 storage as a hierarchical volume: each path is resolved against the base path, its
 * first element becomes the bucket and the remaining elements become the object key. Folders exist
 * as key prefixes ending in the delimiter, usually as empty marker objects, and items exist as
 * plain keys; buildKey decides which form an operation checks or writes. The private request
 * helpers wrap each client failure in an IOException that is thrown unchecked. createFolder,
 * createFile, delete and truncate call checkWritable before touching S3, listings page through
 * results with continuation tokens, and moves run as a copy followed by a delete for each object.
 */
package de.lanteno.media.components.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsIoException;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.s3.S3Location;
import de.lanteno.content.Listing;
import de.lanteno.content.MoveOption;
import de.lanteno.content.Volume;
import de.lanteno.content.WriteOption;
import de.lanteno.volume.cache.AbstractEntry;
import de.lanteno.volume.cache.AbstractVolume;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FileSystem extends AbstractVolume
{
   private static final Logger LOG = LoggerFactory.getLogger(S3FileSystem.class);

   private static final String SEPARATOR = "/";

   private final AmazonS3 client;

   /**
    * Serves both to join path elements into keys and as the listing delimiter that groups deeper
    * keys into common prefixes.
    */
   private String delimiter = SEPARATOR;
   /**
    * splitPath resolves this in front of every incoming path, so with a non-empty base path its
    * first element names the bucket for all operations.
    */
   private FsPath basePath;

   /**
    * Example: base path media and path img/a.jpg resolve to media/img/a.jpg, so media gives the
    * bucket and img/a.jpg gives the key.
    */
   private S3Location splitPath(final FsPath path)
   {
      return splitPathWithDelimiter(this.basePath.resolve(path), delimiter);
   }

   /**
    * A path with no elements gives a location with both parts null. One element gives a bucket
    * with a null key, which callers treat as the bucket itself. Longer paths put every element
    * after the first into the key.
    */
   static S3Location splitPathWithDelimiter(final FsPath path, final String delimiter)
   {
      if (path.size() == 0)
      {
         return new S3Location(null, null);
      }
      final String bucket = LineSeparators.normalize(path.subpath(0, 1).toString(), delimiter);

      // more than one element means we have to handle a key
      String key = null;
      if (path.size() > 1)
      {
         key = LineSeparators.normalize(path.subpath(1, path.size()).toString(), delimiter);
      }

      return new S3Location(bucket, key);
   }

   private String toPathString(final FsPath path)
   {
      return LineSeparators.normalize(path.toString(), delimiter);
   }

   private String folderKey(final String key)
   {
      return buildKey(key, PathType.FOLDER, delimiter);
   }

   private String itemKey(final String key)
   {
      return buildKey(key, PathType.ITEM, delimiter);
   }

   /**
    * The client is built once here and shared by every later operation and by every stream or
    * channel opened from this volume.
    */
   protected S3FileSystem(
      final String endpoint,
      final String accessKey,
      final String secretKey,
      final FsPath basePath,
      final boolean readOnly)
   {
      super(readOnly);
      this.client = createClient(endpoint, accessKey, secretKey);
      this.basePath = basePath;
      addMetaDataProvider(new ObjectMetadataFactory());
   }

   /**
    * Uses static access and secret keys and a client-side monitoring provider that supplies no
    * configuration. The custom endpoint gets eu-central-1 as its signing region whatever the
    * endpoint is.
    */
   static AmazonS3 createClient(final String endpoint, final String accessKey, final String secretKey)
   {
      final BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
      return AmazonS3ClientBuilder.standard()
         .withCredentials(new AWSStaticCredentialsProvider(credentials))
         .withClientSideMonitoringConfigurationProvider(() -> null)
         .withEndpointConfiguration(new EndpointConfiguration(endpoint, Regions.EU_CENTRAL_1.getName()))
         .build();
   }

   public static S3FileSystem create(
      final String endpoint,
      final String accessKey,
      final String secretKey,
      final FsPath basePath,
      final boolean readOnly)
   {
      return new S3FileSystem(endpoint, accessKey, secretKey, basePath, readOnly);
   }

   /**
    * Uses the root as base path, so the first element of every path names the bucket.
    */
   public static S3FileSystem create(final String endpoint, final String accessKey, final String secretKey, final boolean readOnly)
   {
      return new S3FileSystem(endpoint, accessKey, secretKey, FsPath.ROOT, readOnly);
   }

   /**
    * The subfolder becomes the leading element and basePath is resolved beneath it. The subfolder
    * therefore names the bucket, and basePath becomes a key prefix placed in front of every path.
    */
   public static S3FileSystem create(final String endpoint, final String accessKey, final String secretKey, final String subfolder, final FsPath basePath, final boolean readOnly)
   {
      final FsPath path = FsPath.of(subfolder).resolve(basePath);
      return new S3FileSystem(endpoint, accessKey, secretKey, path, readOnly);
   }

   /**
    * The subfolder alone is the base path, so its first element names the bucket for every path.
    */
   public static S3FileSystem create(final String endpoint, final String accessKey, final String secretKey, final String subfolder, final boolean readOnly)
   {
      final FsPath path = FsPath.of(subfolder);
      return new S3FileSystem(endpoint, accessKey, secretKey, path, readOnly);
   }

   @SneakyThrows
   private boolean bucketExists(final String bucket)
   {
      try
      {
         return client.doesBucketExistV2(bucket);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private Bucket createBucket(final String bucketName)
   {
      try
      {
         return client.createBucket(bucketName);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private boolean objectExists(final String bucket, final String key)
   {
      try
      {
         return client.doesObjectExist(bucket, key);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private PutObjectResult putObject(final String bucket, final String key, final String content)
   {
      try
      {
         return client.putObject(bucket, key, content);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private List<Bucket> listBuckets()
   {
      try
      {
         return client.listBuckets();
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   /**
    * Fetches one page only; listPaths and listAllObjects loop on the continuation token to get the
    * rest.
    */
   @SneakyThrows
   private ListObjectsV2Result listObjectsPage(final ListObjectsV2Request request)
   {
      try
      {
         return client.listObjectsV2(request);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   /**
    * Returns only the first result page. That is enough for pathExists, which only asks whether
    * any key matches the prefix.
    */
   @SneakyThrows
   private ListObjectsV2Result listObjectsByPrefix(final String bucket, final String prefix)
   {
      try
      {
         return client.listObjectsV2(bucket, prefix);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private void deleteBucket(final String bucket)
   {
      try
      {
         client.deleteBucket(bucket);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private void deleteObject(final String bucket, final String key)
   {
      try
      {
         client.deleteObject(bucket, key);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private CopyObjectResult copyObject(final String sourceBucket, final String sourceKey, final String destBucket, final String destKey)
   {
      try
      {
         return client.copyObject(sourceBucket, sourceKey, destBucket, destKey);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private S3Object getObject(final String bucket, final String key)
   {
      try
      {
         return client.getObject(bucket, key);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   @SneakyThrows
   private AccessControlList getObjectAcl(final String bucket, final String key)
   {
      try
      {
         return client.getObjectAcl(bucket, key);
      }
      catch (final Exception ex)
      {
         throw new IOException(ex);
      }
   }

   /**
    * Creates the bucket on demand. For a path below the bucket it then writes an empty marker
    * object under the folder key, and leaves an existing marker untouched, so repeated calls
    * change nothing. Example: bucket photos with key 2020/jan writes only 2020/jan/. The prefix
    * 2020/ gets no marker of its own, but pathExists still reports it as a folder because an
    * object lies under it.
    */
   @Override
   protected void createFolder(final FsPath path)
   {
      checkWritable();

      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return;
      }

      final String bucket = pathParts.bucket();
      if (!bucketExists(bucket))
      {
         LOG.debug("Creating bucket {}", bucket);
         createBucket(bucket);
      }

      final String key = pathParts.key();
      if (key != null)
      {
         final String folderKey = folderKey(key);
         if (!objectExists(bucket, folderKey))
         {
            LOG.debug("Creating key {}", folderKey);
            putObject(bucket, folderKey, "");
         }
      }
   }

   /**
    * Removes at most one object, the one under the item key. Bucket-only paths and missing objects
    * return without error, and keys lying below the path are not touched.
    */
   @Override
   @SneakyThrows
   protected void delete(final FsPath path)
   {
      checkWritable();

      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return;
      }

      if (pathParts.key() == null)
      {
         return;
      }

      final String bucket = pathParts.bucket();
      // TODO: what about a dir with the same name?
      final String itemKey = itemKey(pathParts.key());

      if (objectExists(bucket, itemKey))
      {
         deleteKey(bucket, itemKey);
      }
   }

   /**
    * A folder exists when at least one object has the folder key as its prefix, whether that
    * object is the folder's own marker or any descendant. An item exists only when an object with
    * exactly the item key exists. Example: with only b/c.txt stored, key b is a folder but not an
    * item.
    */
   private boolean pathExists(@Nonnull final String bucket, @Nonnull final String key, @Nonnull final PathType type)
   {
      if (type == PathType.FOLDER)
      {
         return !listObjectsByPrefix(bucket, folderKey(key)).getObjectSummaries().isEmpty();
      }
      return objectExists(bucket, itemKey(key));
   }

   /**
    * The volume root always exists. A bucket-only path checks the bucket, and a deeper path exists
    * if it is a folder or an item. An IOException from S3 is logged and reported as not existing,
    * while any other exception is rethrown.
    */
   @Override
   protected boolean exists(final FsPath path)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return true;
      }

      final String bucket = pathParts.bucket();
      final String key = pathParts.key();
      if (key != null)
      {
         try
         {
            return pathExists(bucket, key, PathType.FOLDER) || pathExists(bucket, key, PathType.ITEM);
         }
         catch (final Exception ex)
         {
            // the S3 calls pass their IOException on without declaring it
            if (!(ex instanceof IOException))
            {
               throw ex;
            }
            LOG.warn("Failed to check existence of path {}", path);
            return false;
         }
      }
      else
      {
         try
         {
            return bucketExists(bucket);
         }
         catch (final Exception ex)
         {
            if (!(ex instanceof IOException))
            {
               throw ex;
            }
            LOG.warn("Failed to check existence of path {}", path);
            return false;
         }
      }
   }

   /**
    * These three answers are fixed: they are the same for every path and make no S3 request.
    */
   @Override
   protected boolean isReadable(final FsPath path)
   {
      return false;
   }

   @Override
   protected boolean isWritable(final FsPath path)
   {
      return true;
   }

   @Override
   protected boolean isExecutable(final FsPath path)
   {
      return true;
   }

   /**
    * The root and every bucket count as folders. Below that level, a key is a folder when any
    * object lies under its folder prefix, so the same key can also pass isFile.
    */
   @Override
   protected boolean isFolder(final FsPath path)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return true;
      }

      final String key = pathParts.key();
      if (key == null)
      {
         // all buckets are folders
         return true;
      }

      return pathExists(pathParts.bucket(), key, PathType.FOLDER);
   }

   /**
    * The root and buckets are never files; a deeper path is a file only if the exact item object
    * exists.
    */
   @Override
   protected boolean isFile(final FsPath path)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return false;
      }

      final String key = pathParts.key();
      if (key == null)
      {
         return false;
      }

      return pathExists(pathParts.bucket(), key, PathType.ITEM);
   }

   /**
    * At the root the children are the buckets; elsewhere they are the direct children that
    * listPaths finds under the bucket and key. Entries are collected eagerly and built from the
    * caller's path, not the base-resolved one, so they stay relative to this volume. The filter is
    * applied later, when ObjectIterable is iterated.
    */
   @Override
   protected Listing<FsNode> listChildren(final FsPath path, final Predicate<? super FsNode> filter)
   {
      final S3Location pathParts = splitPath(path);
      final List<AbstractEntry> items = Lists.newArrayList();

      if (pathParts.isEmpty())
      {
         listBuckets().stream().map(p -> new AbstractEntry(this, FsPath.of(p.getName()))).forEach(items::add);
      }
      else
      {
         listPaths(pathParts.bucket(), pathParts.key())
            .stream()
            .map(k -> {
               final String name = FsPath.of(k).getFileName();
               return new AbstractEntry(this, FsPath.resolve(path, name));
            })
            .forEach(items::add);
      }

      return new ObjectIterable(this, items, filter);
   }

   /**
    * Lists one level only. With the delimiter set, S3 reports deeper keys as common prefixes and
    * returns as summaries only the keys directly below the prefix. The folder marker equals the
    * request prefix and is dropped. Example: prefix a with stored keys a/, a/x.txt and a/sub/y.txt
    * yields a/sub/ and a/x.txt. A null prefix lists the top level of the bucket.
    */
   private List<String> listPaths(final String bucket, final String prefix)
   {
      final ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withDelimiter(delimiter);
      final List<String> paths = Lists.newArrayList();

      if (prefix != null)
      {
         request.withPrefix(folderKey(prefix));
      }
      ListObjectsV2Result result;
      do
      {
         result = listObjectsPage(request);
         paths.addAll(result.getCommonPrefixes());
         result.getObjectSummaries().stream().map(S3ObjectSummary::getKey)
            .filter(k -> !k.equals(request.getPrefix())).forEach(paths::add);
         // Each page's token is carried into the next request until S3 reports a result that is
         // not truncated.
         request.setContinuationToken(result.getNextContinuationToken());
      }
      while (result.isTruncated());

      return paths;
   }

   /**
    * Creates the bucket if needed and then an empty object under the item key. An existing item
    * raises FsIoException instead of being overwritten, and a bucket-only path does nothing.
    * Parent folders get no marker objects.
    */
   @Override
   @SneakyThrows
   protected void createFile(final FsPath path)
   {
      checkWritable();

      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return;
      }

      final String bucket = pathParts.bucket();
      final String key = pathParts.key();
      if (key != null)
      {
         final String itemKey = itemKey(key);
         if (!bucketExists(bucket))
         {
            LOG.debug("Creating bucket {}", bucket);
            createBucket(bucket);
         }
         if (objectExists(bucket, itemKey))
         {
            throw new FsIoException(String.format("Item '%s' already exists", path));
         }
         putObject(bucket, itemKey, "");
      }
   }

   private void deleteKey(@Nonnull final String bucket, @Nonnull final String key)
   {
      deleteObject(bucket, key);
   }

   /**
    * Overwrites an existing item with empty content. When no item exists under the key nothing is
    * created, and bucket-only paths are ignored.
    */
   @Override
   protected void truncate(final FsPath path)
   {
      checkWritable();

      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return;
      }

      final String bucket = pathParts.bucket();
      final String key = pathParts.key();
      if (key != null)
      {
         // TODO: "path" could be a file or folder
         // How is "truncate" supposed to work in that case?
         if (pathExists(bucket, key, PathType.ITEM))
         {
            putObject(bucket, itemKey(key), "");
         }
      }
   }

   /**
    * Validates everything before touching S3: the destination volume must be writable and another
    * S3FileSystem, the source must exist, and an existing destination is deleted only with
    * REPLACE_EXISTING. The transfer then copies and deletes one object at a time, so ATOMIC_MOVE
    * only earns a warning. A failure part way leaves the objects already moved at the destination
    * and the rest at the source.
    */
   @Override
   @SneakyThrows
   protected void moveTo(final FsPath path, final FsNode destination, final MoveOption... options)
   {
      if (belongsTo(path, destination))
      {
         return;
      }

      final Volume targetFs = destination.getFileSystem();
      if (targetFs.isReadOnly())
      {
         throw new IOException("target volume can not be written to");
      }

      if (!(targetFs instanceof S3FileSystem))
      {
         throw new IOException(path + " cannot be moved to " + destination.getPath());
      }

      if (!exists(path))
      {
         throw new IOException("Cannot move non-existing file '" + path.toString() + "'");
      }

      final List<MoveOption> opts = Arrays.asList(options);

      if (destination.exists())
      {
         if (!opts.contains(MoveOption.REPLACE_EXISTING))
         {
            throw new IOException("cannot move '" + path + "' over existing file '" + destination.getPath() + "'");
         }

         // remove existing file
         destination.delete();
      }

      if (opts.contains(MoveOption.ATOMIC_MOVE))
      {
         LOG.warn("moving '" + path + "' to '" + destination.getPath() + "' might not be atomic");
      }

      // s3 does not know move, only copy

      final S3Location sourceParts = splitPath(path);
      if (sourceParts.isEmpty())
      {
         return;
      }

      final String sourceKey = sourceParts.key();
      final String sourceBucket = sourceParts.bucket();

      final S3Location destinationParts = splitPath(destination.getPath());
      if (destinationParts.isEmpty())
      {
         return;
      }

      final String destinationBucket = destinationParts.bucket();
      // The destination bucket is created before any copy, because S3 rejects a copy into a bucket
      // that does not exist.
      if (!bucketExists(destinationBucket))
      {
         createBucket(destinationBucket);
      }

      final String destinationKey = destinationParts.key();

      // With a whole bucket as source, every object is moved either under the same key or under
      // the destination key used as a prefix. The emptied source bucket is deleted last, since S3
      // refuses to delete a bucket that still holds objects.
      if (sourceKey == null)
      {
         // moving a full bucket

         // moving same (aka copying) bucket onto itself, does not make sense
         if (sourceBucket.equalsIgnoreCase(destinationBucket))
         {
            return;
         }

         // With no prefix, listAllObjects returns every key in the bucket, nested ones included.
         final List<S3ObjectSummary> sources = listAllObjects(sourceBucket, null);

         if (destinationKey == null)
         {
            for (final S3ObjectSummary object : sources)
            {
               final String key = object.getKey();
               moveObject(sourceBucket, key, destinationBucket, key);
            }
         }
         else
         {
            for (final S3ObjectSummary object : sources)
            {
               final String key = object.getKey();
               moveObject(sourceBucket, key, destinationBucket, LineSeparators.trim(destinationKey, delimiter) + delimiter + key);
            }
         }

         deleteBucket(sourceBucket);
      }
      else
      {
         // Decided once, before any object is moved, because the moves below delete source
         // objects.
         final boolean sourceFileExists = pathExists(sourceBucket, sourceKey, PathType.ITEM);

         // When the destination is a bare bucket, a source item stays where it is, and the
         // contents of a source folder are placed at the top of the destination bucket.
         if (destinationKey == null)
         {
            // both can not point to a file, because moving a file to a bucket does not make
            // sense
            if (sourceFileExists)
            {
               return;
            }

            // move subfolders, if both are pointing to folders

            final List<S3ObjectSummary> sources = listAllObjects(sourceBucket, folderKey(sourceKey));

            // The sources are all keys under the source folder at any depth, including its marker.
            for (final S3ObjectSummary object : sources)
            {
               final String key = object.getKey();
               // remove the source path from complete key
               moveObject(sourceBucket, key, destinationBucket, LineSeparators.normalize(key, folderKey(sourceKey)));
            }
         }
         else
         {
            // both source and destination contain keys, so handle both the file as well as a
            // folder within the destination folder

            if (sourceFileExists)
            {
               // An item and a folder can share a key, so the item is moved first and the folder
               // contents follow; both end up under the destination key.
               moveObject(sourceBucket, itemKey(sourceKey), destinationBucket, itemKey(destinationKey));
            }

            // Keys under the source folder are re-rooted beneath the destination key. If the
            // source folder has no content, this loop does nothing.
            final List<S3ObjectSummary> sources = listAllObjects(sourceBucket, folderKey(sourceKey));

            for (final S3ObjectSummary object : sources)
            {
               final String key = object.getKey();
               // remove the source path from complete key
               moveObject(sourceBucket, key, destinationBucket,
                  LineSeparators.trim(destinationKey, delimiter) + delimiter + LineSeparators.normalize(key, folderKey(sourceKey)));
            }
         }
      }
   }

   /**
    * The copy comes first, and the source is deleted only after copyObject returns. A failed copy
    * therefore throws and leaves the source object in place.
    */
   private void moveObject(final String sourceBucket, final String sourceKey, final String targetBucket,
      final String targetKey)
   {
      copyObject(sourceBucket, sourceKey, targetBucket, targetKey);
      deleteKey(sourceBucket, sourceKey);
   }

   /**
    * Unlike listPaths, this sets no delimiter, so keys at every depth below the prefix come back
    * as summaries; a null prefix covers the whole bucket. Pages are followed with the continuation
    * token until a result is no longer truncated.
    */
   private List<S3ObjectSummary> listAllObjects(final String bucket, final String prefix)
   {
      final ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix);
      final List<S3ObjectSummary> objects = Lists.newArrayList();
      ListObjectsV2Result result;
      do
      {
         result = listObjectsPage(request);
         objects.addAll(result.getObjectSummaries());
         request.setContinuationToken(result.getNextContinuationToken());
      }
      while (result.isTruncated());
      return objects;
   }

   /**
    * Returns null for the root or a bare bucket. Otherwise the object is fetched with the raw key,
    * not its item form. The caller owns the returned content stream, which holds the HTTP
    * connection open until it is closed.
    */
   @Override
   protected InputStream openInputStream(final FsPath path)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return null;
      }

      if (pathParts.key() == null)
      {
         return null;
      }

      final S3Object object = getObject(pathParts.bucket(), pathParts.key());
      return object.getObjectContent();
   }

   /**
    * Returns null for the root or a bare bucket; otherwise writes go through an S3OutputStream on
    * the shared client under the raw key.
    */
   @Override
   protected OutputStream openOutputStream(final FsPath path, final WriteOption... options)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return null;
      }

      if (pathParts.key() == null)
      {
         return null;
      }

      return new S3OutputStream(client, pathParts.bucket(), pathParts.key());
   }

   /**
    * Opens a seekable channel starting at byte 0; returns null for the root or a bare bucket.
    */
   @Override
   protected ReadableByteChannel openReadChannel(final FsPath path)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return null;
      }

      if (pathParts.key() == null)
      {
         return null;
      }

      return S3ReadChannel.open(pathParts.bucket(), pathParts.key(), this.client);
   }

   /**
    * Adapts the stream from openOutputStream to a channel, passing the same options.
    */
   @Override
   protected WritableByteChannel openWriteChannel(final FsPath path, final WriteOption... options)
   {
      return Channels.newChannel(openOutputStream(path, options));
   }

   /**
    * Derives the URI from toUrl; a URL that cannot be turned into a URI is logged and yields null.
    */
   @Override
   protected URI buildUri(final FsPath path)
   {
      try
      {
         return toUrl(path).toURI();
      }
      catch (final URISyntaxException ex)
      {
         LOG.warn("Failed to determine URI for path {}", path, ex);
         return null;
      }
   }

   /**
    * For a bucket or object, the client builds the URL. For the root, the URL for an empty bucket
    * and key is cut down to scheme, host and port, so it names the endpoint itself.
    */
   @Override
   protected URL toUrl(final FsPath path, final String... options)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         final URL url = client.getUrl("", "");
         try
         {
            return new URIBuilder()
               .setScheme(url.getProtocol())
               .setHost(url.getHost())
               .setPort(url.getPort())
               .build()
               .toURL();
         }
         catch (MalformedURLException | URISyntaxException ex)
         {
            LOG.warn("Failed to determine URL for path {}", path, ex);
            return null;
         }
      }

      return client.getUrl(pathParts.bucket(), pathParts.key());
   }

   AmazonS3 getClient()
   {
      return client;
   }

   /**
    * Sends a HEAD request for the raw key on every call. Root and bucket-only paths have no object
    * metadata and return null.
    */
   ObjectMetadata getMetadata(final FsPath path)
   {
      final S3Location pathParts = splitPath(path);
      if (pathParts.isEmpty())
      {
         return null;
      }

      if (pathParts.key() == null)
      {
         return null;
      }

      return client.getObjectMetadata(pathParts.bucket(), pathParts.key());
   }

   /**
    * A folder key gets the delimiter appended only when it is missing: docs becomes docs/, and
    * docs/ stays docs/. An item key goes through LineSeparators.trim with the delimiter.
    */
   static String buildKey(final String key, final PathType type, final String delimiter)
   {
      if (type == PathType.FOLDER)
      {
         if (!key.endsWith(delimiter))
         {
            return key + delimiter;
         }
         return key;
      }
      return LineSeparators.trim(key, delimiter);
   }
}
