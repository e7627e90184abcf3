/*
 * Turns selected navigator tree paths into folders: a volume node yields its provider volume's
 * root, a folder node its info folder, and any other node is skipped.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.collect.Lists;

import de.lanteno.swing2.Sequence;
import de.lanteno.content.Folder;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeSelections {

    public static List<Folder> toMediaList(Sequence<TreePath> selectedFolders) {
        if (selectedFolders.isEmpty()) {
            // An empty selection returns an immutable empty list; otherwise a new mutable list is
            // returned.
            return Collections.emptyList();
        }

        List<Folder> medias = Lists.newArrayList();

        for (TreePath path : selectedFolders) {

            Object object = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();

            if (object instanceof ViewVolume) {
                medias.add(((ViewVolume) object).getProvider().getVolume().getRoot());
            } else if (object instanceof ViewFolder) {
                medias.add(((ViewFolder) object).getInfo());
            }
        }

        return medias;
    }
}
