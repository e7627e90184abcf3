/*
 * Builds the confirmation content for a deletion: a label with the item count, followed by a
 * scrollable list of the paths that will be deleted. If some selected items were read-only, it
 * adds a notice that they will be kept.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.base.LineSeparators.lineSeparator;
import static de.lanteno.base.PathFunctions.pathOf;
import static de.lanteno.mediatool.Resources.format;
import static de.lanteno.mediatool.Resources.getString;
import static de.lanteno.swing.LayoutConstants.columnConstraints;
import static de.lanteno.swing.LayoutConstants.layoutConstraints;
import static de.lanteno.swing.text.TextComponents.createText;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.content.FsNode;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Warns the user that the following items will be deleted.
 */
class DeleteItemsDialog extends ButtonDialog<Void> {

    /**
     * The list i holds the entries that will be deleted, and ro holds the read-only entries.
     */
    DeleteItemsDialog(DeleteItemsAction o, Window parent, String title, ButtonType[] buttons, List<FsNode> i, List<FsNode> ro) {

        super(parent, title, buttons);

        owner = o; items = i; readOnlyItems = ro;
    }

    /**
     * Called by ButtonDialog to fill its content area. The label and the scroll pane each span the
     * full row of an 8-column MigLayout.
     */
    @Override
    protected void buildContent(Container c) {

        c.setLayout(new MigLayout(layoutConstraints(), columnConstraints(8)));

        c.add(new JLabel(
                format(
                    "DeleteItems.Dialog.Labels.ReallyDeleteFollowingItem", items.size()
                )
            ), new CC().wrap().span()
        );

        // One path per line, taken from each item's path and joined with the platform line
        // separator.
        JTextComponent text = createText(
            Joiner.on(lineSeparator()).join(Iterables.transform(items, pathOf()))
        );

        text.setForeground(ThemeConstants.TEXT);

        JScrollPane s = new JScrollPane(text); s.setBorder(BorderFactory.createEmptyBorder());

        // The list is capped at 400 pixels high, so a long selection scrolls instead of growing
        // the dialog.
        c.add(s, new CC().span().growX().maxHeight("400").wrap());

        // Only the existence of read-only items is reported, not which ones they are.
        if(!readOnlyItems.isEmpty())
            addMessage(getString("DeleteItems.Dialog.Messages.SomeItemsWillNotBeDeleted"));
    }

    final List<FsNode> items, readOnlyItems;
    final DeleteItemsAction owner;
}
