/*
 * Warns that one file or several files could not be found. The title and message come from
 * resource keys built from the two constructor flags. The dialog offers OK and Cancel buttons,
 * which become Refresh and Close when refreshable is set.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.LocalizedString;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

class FileNotFoundDialog extends ButtonDialog<Void> {
    private final boolean multipleFiles;
    private final boolean refreshable;

    FileNotFoundDialog(final Window parent, final boolean multipleFiles, final boolean refreshable) {
        // The title key is FileNotFoundDialog.MultipleFiles.Title or
        // FileNotFoundDialog.SingleFile.Title.
        super(parent, Resources.getString(String.format("FileNotFoundDialog.%s.Title",
            multipleFiles ? "MultipleFiles" : "SingleFile")), ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        this.multipleFiles = multipleFiles;
        this.refreshable = refreshable;

        if (refreshable) {
            setOkText(LocalizedString.parse(Resources.getString("Browser.Actions.Refresh")).text);
            setCancelText(Resources.getString("Actions.Close"));
        }
    }

    @Override
    protected void buildContent(final Container container) {
        container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants
                .createRowsSpec(8)));

        final IconName icon = IconName.EXCLAMATION_TRIANGLE;
        // A large orange warning icon, centred both ways, spans two columns to the left of the
        // text area, which spans five.
        container.add(new JLabel(SwingResources.getIcon(icon.onHoverStart(), Size.XX_LARGE, ThemeConstants.ORANGE)),
            "span 2, ay center, ax center");
        // The message key inserts Refresh only when refreshable is set:
        // FileNotFoundDialog.SingleFile.RefreshMessage versus
        // FileNotFoundDialog.SingleFile.Message.
        container.add(TextComponents
                .newSizedTextArea(
                    Resources.getString(String.format("FileNotFoundDialog.%s.%sMessage", multipleFiles ? "MultipleFiles" : "SingleFile", refreshable ? "Refresh" : "")), 0, 4),
                "span 5, growx");
    }
}
