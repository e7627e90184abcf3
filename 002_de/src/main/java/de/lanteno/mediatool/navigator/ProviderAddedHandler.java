/*
 * Adds a volume node when a provider event arrives for a volume that belongs to this model's
 * section, then moves the navigator's selection.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexPlainEvent;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.swing2.AbstractEventHandler;

class ProviderAddedHandler extends AbstractEventHandler<IndexPlainEvent>
{
    final NavigatorTreeModel model;
    ProviderAddedHandler(final NavigatorTreeModel m)
    {
        this.model = m;
    }

    @Override
    public void handle(IndexPlainEvent event)
    {
        FileSystemProvider provider = event.getProvider();
        if (model.isProviderVisible(provider))
        {
            NavigatorTreeModel.log.debug("Adding provider node for {} due to event {}", provider, event);
            model.addProviderNode(provider);
            // Workspace volumes are always expanded and selected. Removable devices are selected
            // only when the stored navigator.selectOnDeviceConnect flag is true; otherwise the
            // removable-devices section itself is targeted, with the two boolean arguments
            // swapped.
            if (provider.getKind() == VolumeKind.WORKSPACE)
                model.navigator.expandAndSelect(provider, false, true);
            else if (provider.getKind() == VolumeKind.REMOVABLE_DEVICES)
            {
                if (model.messages.getBoolean("navigator.selectOnDeviceConnect"))
                    model.navigator.expandAndSelect(provider, false, true);
                else
                    model.navigator.expandAndSelect(NavigatorSection.REMOVABLE_DEVICES, true, false);
            }
        }
    }
}
