/*
 * One file to upload, with an optional subfolder under the upload destination and two mutable data
 * slots that can be attached after construction.
 */
package de.lanteno.media.components.endpoint;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UploadItem
{
   private final RegularFile item;
   /**
    * Null means the file goes straight into the destination; otherwise AbstractUploadTask creates
    * destination/path before the transfer.
    */
   private final FsPath path;
   private DescriptiveMetaData session;
   private MediaObject metadata;

   public UploadItem(RegularFile item)
   {
      // Same as passing a null directory.
      this(item, null);
   }

   public UploadItem(@Nonnull RegularFile item, @Nullable FsPath directory)
   {
      // Only the file is required; AbstractUploadTask reports items by this file, compared with
      // equals.
      Preconditions.checkNotNull(item, "item must not be null");
      this.item = item;
      this.path = directory;
   }

   public RegularFile getItem()
   {
      return item;
   }

   public FsPath getPath()
   {
      return path;
   }

   public DescriptiveMetaData getSession()
   {
      return session;
   }

   public void setSession(DescriptiveMetaData data)
   {
      this.session = data;
   }

   public MediaObject getMetadata()
   {
      return metadata;
   }

   public void setMetadata(MediaObject data)
   {
      this.metadata = data;
   }
}
