/*
 * Development action that asks the media manager for every volume, using a predicate that accepts
 * all providers, and has each one dump its debug information; the item text comes from the
 * constructor title.
 */
package de.lanteno.mediatool.indexing;

import com.google.common.base.Predicates;

import de.lanteno.media.components.index.FileSystemProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DumpVolumesAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    DumpVolumesAction(DevelopmentMenuBuilder owner, String actionTitle) {
        super(actionTitle);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.volumes.findVolumes(
            Predicates.<FileSystemProvider>alwaysTrue())
                     .forEach(FileSystemProvider::dumpDebugInfo);
    }
}
