/*
 * Callbacks in this order: onUploadStarted once, then onItemStarted and onItemCompleted for each
 * item, then onFailed or onCompleted, or neither when connect fails.
 */
package de.lanteno.media.components.endpoint;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

import java.util.List;

public interface UploadListener
{
   public void onUploadStarted(List<RegularFile> items);

   public void onItemStarted(RegularFile file);

   public void onBytesTransferred(long bytes);

   public void onItemCompleted(RegularFile file);

   public void onFailed(Exception e);

   public void onCompleted(Folder directory);
}
