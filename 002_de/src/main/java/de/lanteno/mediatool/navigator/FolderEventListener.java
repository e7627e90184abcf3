/*
 * Turns resource events from a volume provider into background refresh indexing of the navigator
 * tree. Only providers the tree model treats as relevant are handled. A changed folder is
 * refreshed itself, while an added or removed folder gets its parent refreshed. In both cases the
 * refresh happens only when the folder to refresh already has a node in the model, except that a
 * changed provider root is always refreshed. All indexing goes through indexInBackground with
 * priority 100.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.ResourceEventType;
import de.lanteno.media.components.index.ResourceEvent;
import de.lanteno.swing2.AbstractEventHandler;

class FolderEventListener extends AbstractEventHandler<ResourceEvent>
{

   final NavigatorTreeModel navigator;

   FolderEventListener(NavigatorTreeModel navigator)
   {
      this.navigator = navigator;
   }

   @Override
   protected void handle(ResourceEvent event)
   {
      VolumeProvider changedFileSystem = event.getProvider();

      if (navigator.isProviderRelevant(changedFileSystem))
      {
         if (event.getType().equals(ResourceEventType.FOLDERS_CHANGED))
         {
            for (FsPath relPath : event.getPaths())
            {
               ProviderPath changedFolder = new ProviderPath(changedFileSystem, relPath);

               NavigatorTreeModel.log.trace("Checking if changed folder {} needs reindexing", changedFolder);

               // The root skips the model lookup and is always reindexed.
               if (!relPath.equals(FsPath.ROOT))
               {
                  if (navigator.findFolderNode(changedFolder, false) == null)
                  {
                     NavigatorTreeModel.log.trace("Changed folder {} is not in the model, not reindexing", changedFolder);
                     continue;
                  }
               }

               NavigatorTreeModel.log.debug( "Reindexing changed folder {} due to event {}",
                  changedFolder, event);
               navigator.indexInBackground(changedFolder, IndexingMode.REFRESH, 100);
            }

         }
         else if (event.getType().equals(ResourceEventType.FOLDERS_ADDED) ||
            event.getType().equals(ResourceEventType.FOLDERS_REMOVED))
         {
            for (FsPath relPath : event.getPaths())
            {
               ProviderPath changedFolder = new ProviderPath(changedFileSystem, relPath);

               NavigatorTreeModel.log.trace("Checking if parent of added folder {} needs reindexing", changedFolder);

               // The root has no parent to refresh; any other folder's parent is reindexed only if
               // it already has a node in the model.
               if (relPath.equals(FsPath.ROOT) || navigator.findFolderNode(changedFolder.parent(), false) == null)
               {
                  NavigatorTreeModel.log.trace("Changed folder {} is not in the model, not reindexing", changedFolder);
                  continue;
               }

               NavigatorTreeModel.log.debug(
                  "Reindexing parent of changed folder {} due to event {}", changedFolder, event);
               navigator.indexInBackground(changedFolder.parent(), IndexingMode.REFRESH, 100);
            }

         }
      }

   }
}
