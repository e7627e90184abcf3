/*
 * Maps a selection of navigator tree paths to the folders behind their nodes, in the order the
 * selection iterates.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.collect.Lists;

import de.lanteno.common.util.Selection;
import de.lanteno.content.Folder;

import de.lanteno.media.components.mediamanager.MediaProvider;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class MediaCollector {

    public static List<Folder> collectMedia(Selection<TreePath> selectedPaths) {
        // An empty selection returns Collections.emptyList, which cannot be modified.
        if (selectedPaths.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<Folder> folders = Lists.newArrayList();

            for (TreePath selectionPath : selectedPaths) {
                Object object = ((DefaultMutableTreeNode) selectionPath.getLastPathComponent()).getUserObject();

                // A volume adds the root directory of its provider's store and a folder node adds
                // its own directory; any other user object is skipped, so the list can be shorter
                // than the selection.
                if (object instanceof ViewVolume) {
                    ViewVolume viewVolume = (ViewVolume)object;
                    MediaProvider provider = viewVolume.getProvider();
                    folders.add(provider.getStore().getDirectory());
                } else if (object instanceof ViewFolder) {
                    ViewFolder viewFolder = (ViewFolder)object;
                    folders.add(viewFolder.getDirectory());
                }
            }

            return folders;
        }
    }
}
