package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.ProviderQueue;
import de.lanteno.swing2.AbstractEventHandler;

import javax.swing.tree.DefaultMutableTreeNode;

class ProviderRemovedHandler extends AbstractEventHandler<ProviderQueue>
{
    final NavigatorTreeModel model;

    ProviderRemovedHandler(final NavigatorTreeModel m)
    {
        this.model = m;
    }

    @Override
    public void handle(ProviderQueue event)
    {
        FileSystemProvider provider = event.getProvider();
        if (model.isProviderVisible(provider))
        {
            // Searched without loading, since a node that is not yet in the tree needs no removal.
            DefaultMutableTreeNode node = model.findNodeFor(provider, false);
            if (node != null)
                model.removeNodeFromParent(node);
        }
    }
}
