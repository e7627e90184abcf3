package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.ProviderCache;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.content.FsPath;
import de.lanteno.swing2.AbstractEventHandler;

class ProviderReindexHandler extends AbstractEventHandler<ProviderCache>
{
    final NavigatorTreeModel model;

    ProviderReindexHandler(final NavigatorTreeModel m)
    {
        this.model = m;
    }

    @Override
    public void handle(ProviderCache event)
    {
        FileSystemProvider provider = event.getProvider();
        // Only providers shown in this section get their root reindexed, scheduled with a value of
        // 100.
        if (model.isProviderVisible(provider))
        {
            NavigatorTreeModel.log.debug(MediaManager.CONTROL_FLOW_MARKER, "Triggering reindexing of root of provider {} due to event {}", provider.getName(), event);
            model.scheduleIndex(new ProviderPath(provider, FsPath.ROOT), IndexingMode.NORMAL, 100);

            // Pending state is applied only after the reindex has been scheduled.
            if (provider.isPending())
                model.navigator.applyPending(provider);
        }
    }
}
