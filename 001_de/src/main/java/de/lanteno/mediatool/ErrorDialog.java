/*
 * Shows a bold headline from resources and, beneath it, the throwable's message in a scrollable
 * text area, with an OK button and an optional extra button.
 */
package de.lanteno.mediatool;

import com.google.common.base.Strings;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

class ErrorDialog extends ButtonDialog<Void> {

    private final Throwable error;

    public ErrorDialog(final Window parent, final String title, final Throwable error, final Action closeAction) {
        super(parent, title, ButtonType.OK_BUTTON);
        this.error = error;

        // With a close action, that action's button sits on the left and the OK button takes the
        // Close text, so the dialog shows two buttons.
        if (closeAction != null) {
            addComponent(new JButton(closeAction), ButtonPosition.LEFT);
            setOkText(Resources.getString("Actions.Close"));
        }
    }

    @Override
    protected void buildContent(final Container container) {
        container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout().fill(),
                LayoutConstants.createRowsSpec(10)));

        final JLabel mainText = new JLabel(Resources.getString("ErrorDialog.MainText"));
        mainText.setFont(ThemeConstants.FONT_BOLD);
        container.add(mainText);

        // A null error shows the text n/a. An error whose message is null or empty adds only the
        // headline.
        final String message = error != null ? error.getMessage() : "n/a";
        if (!Strings.isNullOrEmpty(message)) {
            // The message area starts on a new row after a 15-unit gap passed through
            // DpiScaler.scale; it spans all columns and grows to fill the dialog.
            container.add(
                    new JScrollPane(TextComponents.newConfigurableTextArea(message, 0, 10, true, false)),
                    "newline, gaptop " + DpiScaler.scale(15) + ", span, grow, push");
        }
    }

}
