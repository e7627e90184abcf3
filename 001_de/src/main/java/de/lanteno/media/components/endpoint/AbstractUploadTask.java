/*
 * Runs one upload of a list of files through a Connection: connect, open a Volume session, make
 * sure the destination folder exists, let the subclass prepare, transfer each item, then let the
 * subclass clean up and disconnect. Subclasses supply beforeTransfer, transferItem and
 * afterTransfer, while this class fixes their order and reports progress to the registered
 * UploadListeners. Cancellation is cooperative: whoever holds the public cancelled holder sets it,
 * and the loop stops at the next item boundary, or right away when a failing transferItem finds
 * the flag set. The returned status is derived from how many items finished.
 */
package de.lanteno.media.components.endpoint;

import com.google.common.base.Preconditions;

import de.lanteno.base.Holder;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.content.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUploadTask implements Uploader
{
   private final static Logger logger = LoggerFactory.getLogger(AbstractUploadTask.class);
   protected final List<UploadItem> items;
   protected Connection connection;
   protected FsPath destination;
   protected Map<String, Object> settings;
   /**
    * Copy-on-write, so a listener added or removed while a notification is running does not
    * disturb the iteration in progress.
    */
   private List<UploadListener> listeners = new CopyOnWriteArrayList<UploadListener>();
   /**
    * Read after each item; once true, the item in progress is not counted and the loop ends.
    */
   public final Holder<Boolean> cancelled = new Holder<>(false);

   /**
    * Only the connection is checked; items and destination are stored as given, and transfer needs
    * both.
    */
   protected AbstractUploadTask(List<UploadItem> items, Connection connection, FsPath destination, Map<String, Object> settings)
   {
      Preconditions.checkNotNull(connection, "connection must not be null");
      this.items = items;
      this.connection = connection;
      this.destination = destination;
      this.settings = settings;
   }

   /**
    * The only shown call that declares TransferException is connect, so a connect failure is
    * rethrown as UploadException without any listener callback. Any other exception calls onFailed
    * and returns FAILED with the files finished so far. A normal or cancelled run calls
    * onCompleted.
    */
   public UploadResult transfer() throws UploadException
   {
      List<RegularFile> result = new ArrayList<RegularFile>();
      Folder destinationFolder = null;
      try
      {
         logger.debug("Checking connection before upload");
         connection.connect();

         logger.debug("Creating destination path {}", destination);
         Volume fs = connection.getEndpoint().openSession(connection);
         destinationFolder = fs.getRoot().resolveFolderPath(destination);
         // Resolves and, if missing, creates the folder; destinationFolder above is kept only to
         // hand to onCompleted.
         prepareDestination(fs, destination);

         logger.debug("Applying global configuration");
         beforeTransfer();

         notifyUploadStarted(listItems());
         for (UploadItem item : items)
         {
            // A per-item subfolder under destination; null uploads straight into destination.
            FsPath destinationDir = item.getPath();
            FsPath destinationFile = destination;
            if (destinationDir != null)
            {
               // The item path is joined by its string form, and that subfolder is created before
               // transferItem runs.
               destinationFile = destination.resolve(destinationDir.toString());
               prepareDestination(fs, destinationFile);
            }

            RegularFile file = item.getItem();
            notifyItemStarted(file);

            try
            {
               transferItem(item, destinationFile);
            }
            catch (Exception e)
            {
               // A failure while cancelled counts as the cancel itself: the item is not added and
               // no error is reported.
               if (cancelled.get())
               {
                  logger.debug("Upload cancelled after {} items", result.size());
                  break;
               }
               else
               {
                  // Reaches the generic catch below, which makes the result FAILED.
                  throw e;
               }
            }

            // Checked after a successful transfer too, so an item that finished after cancel was
            // requested is still left out of the result.
            if (cancelled.get())
            {
               logger.debug("Upload cancelled after {} items", result.size());
               break;
            }

            result.add(file);
            notifyItemCompleted(file);
         }
      }
      catch (TransferException e)
      {
         throw new UploadException("Transfer failed during connection phase", e);
      }
      catch (Exception e)
      {
         notifyFailed(e);
         return new UploadResult(UploadStatus.FAILED, result);
      }
      finally
      {
         // Runs on every path, even when connect or beforeTransfer threw, so implementations must
         // cope with a transfer that never started.
         afterTransfer();
         try
         {
            // Disconnect errors are only logged, so they cannot replace the result or the
            // exception already on its way out.
            connection.disconnect();
         }
         catch (TransferException e)
         {
            logger.debug("Error closing connection after upload", e);
         }
      }

      // Not reached after a failure, because the catch above has already returned.
      notifyCompleted(destinationFolder, result);
      // Compares the finished files with the item list in order. Example: 3 items, cancel set
      // during the second leaves 1 file, so CANCELLED. An empty item list gives an empty result,
      // so COMPLETED.
      return new UploadResult(result.equals(listItems()) ? UploadStatus.COMPLETED : UploadStatus.CANCELLED, result);
   }

   private static void prepareDestination(Volume fs, FsPath path)
   {
      Folder destinationFolder = fs.getRoot().resolveFolderPath(path);
      if (!destinationFolder.exists())
      {
         destinationFolder.create();
      }
   }

   /**
    * Builds a new list on every call; the per-item checks below therefore cost time in proportion
    * to the number of items.
    */
   protected List<RegularFile> listItems()
   {
      return items.stream().map(UploadItem::getItem).collect(Collectors.toList());
   }

   protected abstract void beforeTransfer();

   protected abstract void transferItem(UploadItem item, FsPath path) throws java.io.IOException;

   protected abstract void afterTransfer();

   @Override
   public void addListener(UploadListener listener)
   {
      this.listeners.add(listener);
   }

   @Override
   public void removeListener(UploadListener listener)
   {
      this.listeners.remove(listener);
   }

   private void notifyUploadStarted(List<RegularFile> items)
   {
      logger.debug("Upload started for items {}", items);
      listeners.stream().forEach(l -> l.onUploadStarted(items));
   }

   private void notifyItemStarted(RegularFile item)
   {
      // Throws IllegalArgumentException for a file not in the item list; the lookup uses equals.
      Preconditions.checkArgument(listItems().contains(item), "Publishing item started for unknown item %s", item);
      logger.debug("Upload started for item {}", item);
      listeners.stream().forEach(l -> l.onItemStarted(item));
   }

   private void notifyItemCompleted(RegularFile item)
   {
      Preconditions.checkArgument(listItems().contains(item), "Publishing item started for unknown item %s", item);
      logger.debug("Upload completed for item {}", item);
      listeners.stream().forEach(l -> l.onItemCompleted(item));
   }

   /**
    * Public, so transferItem implementations can report progress; the guard skips boxing the count
    * when trace logging is off.
    */
   public void notifyBytesTransferred(final long bytes)
   {
      if (logger.isTraceEnabled())
      {
         logger.trace("{} bytes transferred", bytes);
      }
      listeners.stream().forEach(l -> l.onBytesTransferred(bytes));
   }

   private void notifyFailed(Exception e)
   {
      logger.debug("Upload failed", e);
      listeners.stream().forEach(l -> l.onFailed(e));
   }

   private void notifyCompleted(Folder folder, List<RegularFile> items)
   {
      logger.debug("Upload completed for items {}", items);
      // Listeners receive only the destination folder; the finished list is only logged.
      listeners.forEach(l -> l.onCompleted(folder));
   }

   /**
    * Lets an executor run the task as a Callable; exceptions propagate unchanged.
    */
   @Override
   public UploadResult call() throws Exception
   {
      return transfer();
   }
}
