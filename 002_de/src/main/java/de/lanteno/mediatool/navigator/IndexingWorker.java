package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.ProviderPath;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs one indexing pass for a path off the event thread and reports the outcome when it finishes.
 */
class IndexingWorker extends SwingWorker<Void, Void>
{

   final ProviderPath target;
   final IndexingMode action;
   final int priority;
   final NavigatorTreeModel navigator;

   IndexingWorker(NavigatorTreeModel navigator, ProviderPath target, IndexingMode action, int priority)
   {
      this.navigator = navigator;
      this.target = target;
      this.action = action;
      this.priority = priority;
   }

   protected Void runIndexing()
   {
      // The tree model is passed to index along with the path, mode and priority, and only file
      // data is requested.
      target.getProvider().index(target.getPath(), action, false, false, priority, navigator, MetadataType.FILE_DATA);
      return null;
   }

   @Override
   protected void done()
   {
      // get() rethrows a failure from doInBackground wrapped in ExecutionException, so indexing
      // errors reach the log.
      try
      {
         get();
      }
      catch (InterruptedException ex2)
      {
         NavigatorTreeModel.log.warn("Interrupted", ex2);
      }
      catch (ExecutionException ex2)
      {
         NavigatorTreeModel.log.error("Error triggering indexing", ex2);
      }
   }

   @Override
   protected Void doInBackground()
   {
      return runIndexing();
   }
}
