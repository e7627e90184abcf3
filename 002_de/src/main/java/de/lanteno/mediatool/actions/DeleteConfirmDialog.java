/*
 * Asks the user to confirm a delete. It states how many items will be deleted, lists their names
 * in a scrolling text block, and warns when some selected items are read-only and will be left
 * alone. The caller splits the two lists beforehand; this class only displays them.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.ItemFunctions;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.LayoutConstraints;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.text.TextChangeDebouncer;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class DeleteConfirmDialog extends BaseDialog<Void> {

    final List<RegularFile> deletable;
    final List<RegularFile> readOnly;
    final DeleteItemsActionImpl action;
    
    DeleteConfirmDialog(DeleteItemsActionImpl action, Window parent, String title, DialogOption[] options, List<RegularFile> deletable, List<RegularFile> readOnly) {
        
        super(parent, title, options);    
        
        this.action = action;
        this.deletable = deletable;
        this.readOnly = readOnly;

    }
    
    @Override
    protected void layoutContent(Container cp) {
        
        cp.setLayout(new MigLayout(LayoutConstraints.dialogLayout(), LayoutConstraints.createRowConstraints(8)));
        
        // The count goes into the localized text, so two deletable items give a label built with
        // 2.
        cp.add(new JLabel(Resources.getString("DeleteItems.Dialog.Labels.ReallyDeleteFollowingItem",deletable.size())), new CC().wrap().span());
        // Each RegularFile's name is taken through ItemFunctions.nameFunction and the names are
        // joined with LineSeparators.lineSeparator(), one per line, so a.jpg and b.mov become two
        // lines.
        JTextComponent names = TextChangeDebouncer.createPlainText(Joiner.on(LineSeparators.lineSeparator()).join(Iterables.transform(deletable,ItemFunctions.nameFunction())));
        names.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);

        JScrollPane list = new JScrollPane(names);
        list.setBorder(BorderFactory.createEmptyBorder());
        // The list widens with the dialog but stops growing at a height of 400 and scrolls beyond
        // that.
        cp.add(list, new CC().span().growX().maxHeight("400").wrap());
        
        // The read-only items are not listed; this message is the only sign of them.
        if (! readOnly.isEmpty()) {
            setMessage(Resources.getString("DeleteItems.Dialog.Messages.SomeItemsWillNotBeDeleted"));
        }
    }
}
