/*
 * Confirmation dialog for DeleteAction that lists the names of the nodes about to be deleted under
 * a headline containing their count. When some selected nodes failed the writability check, it
 * adds a message that they will be skipped. Only the content is built here, while the buttons and
 * the result come from ButtonDialog.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.Functions;
import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.autocomplete.TextComponents;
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

class DeleteConfirmDialog extends ButtonDialog<Void> {

    final List items;
    /**
     * Holds the nodes that failed the writability check, and only whether it is empty matters
     * here.
     */
    final List undeletable;
    final DeleteAction action;

    DeleteConfirmDialog(
            DeleteAction action,
            Window window,
            String title,
            ButtonType[] buttons,
            List items,
            List undeletable) {
        super(window, title, buttons);
        this.action = action;
        this.items = items;
        this.undeletable = undeletable;
    }

    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));
        // The item count fills the localized headline, for example 3 for three nodes.
        JLabel message = new JLabel(Resources.formatText(
                "DeleteItems.Dialog.Labels.ReallyDeleteFollowingItem",
                items.size()));
        content.add(message, new CC().wrap().span());
        // One name per line, taken through Functions.nameFunction and joined with the platform
        // line separator.
        JTextComponent list = TextComponents.newTextAreaWithText(
                Joiner.on(LineSeparators.systemLineSeparator())
                        .join(Iterables.transform(
                                        items,
                                        Functions.nameFunction())
                        )
        );
        list.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // The list grows horizontally and is capped at a height of 400, scrolling beyond that.
        content.add(scrollPane, new CC().span().growX().maxHeight("400").wrap());
        if (!undeletable.isEmpty()) {
            setMessage(Resources.getText("DeleteItems.Dialog.Messages.SomeItemsWillNotBeDeleted"));
        }
    }
}
