/*
 * For each provider notification that the model treats as relevant, requests background indexing
 * of the provider's root folder in normal mode.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.ProviderPath;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.index.VolumeProviderNotification;
import de.lanteno.content.FsPath;
import de.lanteno.swing2.AbstractEventHandler;

class ProviderReindexHandler extends AbstractEventHandler<VolumeProviderNotification>
{
    final NavigatorTreeModel model;

    ProviderReindexHandler(final NavigatorTreeModel m)
    {
        this.model = m;
    }

    @Override
    public void handle(VolumeProviderNotification event)
    {
        VolumeProvider provider = event.getProvider();
        if (model.isProviderRelevant(provider))
        {
            NavigatorTreeModel.log.debug("Triggering reindexing of root of provider {} due to event {}", provider.getName(), event);
            model.indexInBackground(new ProviderPath(provider, FsPath.ROOT), IndexingMode.NORMAL, 100);

            // Pending work is restored only while the provider reports itself available; an
            // unavailable provider still gets the root indexing request above.
            if (provider.isAvailable())
                model.controller.restorePendingFor(provider);
        }
    }
}
