/*
 * Drops a provider's volume node, with its subtree, from the tree model when the provider is
 * unregistered and relevant to that model.
 */
package de.lanteno.mediatool.navigator;

import javax.swing.tree.DefaultMutableTreeNode;

import de.lanteno.media.components.index.ProviderUnregisteredEvent;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.swing2.AbstractEventHandler;

class ProviderRemovedHandler extends AbstractEventHandler<ProviderUnregisteredEvent>
{
    final NavigatorTreeModel model;

    ProviderRemovedHandler(final NavigatorTreeModel m)
    {
        this.model = m;
    }

    @Override
    public void handle(ProviderUnregisteredEvent event)
    {
        VolumeProvider provider = event.getProvider();
        if (model.isProviderRelevant(provider))
        {
            // The lookup does not load anything; an absent node means there is nothing to remove.
            DefaultMutableTreeNode node = model.findNode(provider, false);
            if (node != null)
                model.removeNodeFromParent(node);
        }
    }
}
