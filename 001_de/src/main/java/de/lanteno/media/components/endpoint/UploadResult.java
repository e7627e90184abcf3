/*
 * Outcome of one transfer: the status plus the files that finished, in item order, so on cancel or
 * failure a prefix of the items.
 */
package de.lanteno.media.components.endpoint;

import de.lanteno.content.RegularFile;

import java.util.List;

public class UploadResult 
{
   private final UploadStatus status;
   private final List<RegularFile> items;
   
   public UploadResult(UploadStatus status, List<RegularFile> items)
   {
      this.status = status;
      this.items = items;
   }

   public UploadStatus getStatus()
   {
      return status;
   }

   public List<RegularFile> getItems()
   {
      return items;
   }
   
}
