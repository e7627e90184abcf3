/*
 * Reads an S3 object through a seekable channel backed by ranged GET requests. Each position
 * change closes the current response stream and starts a new request from the new offset, and read
 * advances the tracked position by the bytes delivered. A position past the end gives an empty
 * channel instead of an error, and size sends a metadata request on every call. Writing and
 * truncation are not supported.
 */
package de.lanteno.media.components.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

import lombok.SneakyThrows;

public class S3ReadChannel implements SeekableByteChannel
{
   private String bucket;
   private String key;
   private AmazonS3 client;
   private long position = 0;
   private boolean opened = false;

   private S3ObjectInputStream stream;
   private ReadableByteChannel channel;

   private S3ReadChannel(final String bucket, final String key, final AmazonS3 client)
   {
      this.bucket = bucket;
      this.key = key;
      this.client = client;
   }

   /**
    * Sends the first GET at once, so a missing object or any error other than 416 is thrown here.
    */
   public static S3ReadChannel open(final String bucket, final String key, final AmazonS3 client)
   {
      final S3ReadChannel result = new S3ReadChannel(bucket, key, client);
      result.position(0);
      return result;
   }

   public static S3ReadChannel openAt(final String bucket, final String key, final AmazonS3 client,
      final long position)
   {
      final S3ReadChannel result = new S3ReadChannel(bucket, key, client);
      result.position(position);
      return result;
   }

   /**
    * An end-of-stream result of -1 leaves the position unchanged.
    */
   @Override
   public int read(final ByteBuffer dst) throws IOException
   {
      final int read = channel.read(dst);
      if (read > 0)
      {
         position += read;
      }
      return read;
   }

   @Override
   public int write(final ByteBuffer src)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public long position()
   {
      return this.position;
   }

   /**
    * Because close runs first, only one response stream is held at a time. Example: for an empty
    * object, or a position past the last byte, S3 answers 416 and the channel reports end of
    * stream at once; other S3 errors propagate.
    */
   @Override
   public SeekableByteChannel position(final long newPosition)
   {
      this.position = newPosition;
      close();
      final GetObjectRequest objectRequest = new GetObjectRequest(bucket, key).withRange(position);
      try
      {
         this.stream = client.getObject(objectRequest).getObjectContent();
         this.channel = Channels.newChannel(stream);
      }
      catch (final AmazonS3Exception e)
      {
         if (e.getStatusCode() != 416)
         {
            throw e;
         }
         this.stream = null;
         this.channel = Channels.newChannel(new ByteArrayInputStream(new byte[0]));
      }
      this.opened = true;
      return this;
   }

   @Override
   public long size()
   {
      return client.getObjectMetadata(bucket, key).getContentLength();
   }

   @Override
   public SeekableByteChannel truncate(final long size)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean isOpen()
   {
      return opened;
   }

   /**
    * Also runs inside position before each new request. On the first positioning both fields are
    * still null, and the null checks allow for that.
    */
   @Override
   @SneakyThrows
   public void close()
   {
      if (channel != null)
      {
         channel.close();
      }
      if (stream != null)
      {
         stream.close();
      }
      opened = false;
   }

}
