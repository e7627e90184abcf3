package de.lanteno.mediatool.chooser;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.StringFunctions;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.widgets.SpinnerUtils;

import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Confirmation dialog whose text depends on how many folders the owning action holds.
 */
class DeleteFoldersDialog extends ButtonDialog<Void> {

    /**
     * Source of the folder selection; the dialog reads it on each layout and keeps no copy.
     */
    final DeleteFoldersAction action;

    DeleteFoldersDialog(DeleteFoldersAction action, Window owner, String title, ButtonType... buttons) {
        super(owner, title, buttons);
        this.action = action;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void layoutContent(Container contentPanel) {
        
        MigLayout migLayout = new MigLayout(LayoutConstants.formLayout(), LayoutConstants.columnGap(4));
        contentPanel.setLayout(migLayout);
        
        String text;
        // With one folder, the resource text is a format string that receives that folder's name,
        // e.g. a folder named "Holiday" fills the single placeholder with "Holiday".
        if(action.folders.size() == 1) {
            text = Resources.getString(RESOURCE_SINGLE_TEXT);
            text = String.format(text, action.folders.first().getName());
        } else {
            text = Resources.getString(RESOURCE_MULTIPLE_TEXT);
        }
        
        JLabel label = new JLabel(text);
        contentPanel.add(label, new CC().wrap());
        
        // The scrollable list appears only for several folders, since the single case already
        // names its folder in the label.
        if(action.folders.size() > 1) {
        
            // Builds one line per folder from each folder's toString, joined with the platform
            // line separator.
            String folderList = Joiner.on(LineSeparators.lineSeparator())
                .join(Iterables.transform(action.folders, StringFunctions.toStringFunction()));
            
            JTextArea foldersTextArea = SpinnerUtils.createReadOnlyTextArea(folderList);
            
            JScrollPane scrollPane = new JScrollPane(foldersTextArea);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            // The list grows horizontally and stays between 100 and 400 pixels high with at least
            // 400 wide, so long selections scroll instead of enlarging the dialog.
            contentPanel.add(scrollPane, new CC()
                    .growX()
                    .minHeight("100")
                    .maxHeight("400")
                    .minWidth("400"));
        }

    }
    
    private static final String RESOURCE_SINGLE_TEXT = "DeleteFoldersDialog.Text.Single";
    private static final String RESOURCE_MULTIPLE_TEXT = "DeleteFoldersDialog.Text.Multiple";
    
}
