/*
 * Lays out a warning with a large exclamation-triangle icon beside the message. When a checkbox
 * listener is given, a checkbox below the message reports each change of its state to that
 * listener. Buttons and showing are left to ButtonDialog.
 */
package de.lanteno.swing.dialog;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Show a warning modal dialog until dismissed. Ignores any result.
 */
class WarningDialog extends ButtonDialog<Void> {

    private final String message;
    /**
     * Only used when a listener is given, since the checkbox is created only then.
     */
    private final String checkboxText;
    private final Consumer<Boolean> callback;

    WarningDialog(Window owner, String title, Dialog.ModalityType modalityType, String message, String checkboxText, Consumer<Boolean> checkboxListener,
            ButtonType ... buttons) {
        super(owner, title, modalityType, buttons);
        this.message = message;
        this.checkboxText = checkboxText;
        this.callback = checkboxListener;
    }

    @Override
    protected void buildContent(Container contentPane) {
        Icon icon = SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.onHoverStart(), Size.XX_LARGE, ThemeConstants.ORANGE);

        contentPane.setLayout(new MigLayout(LayoutConstants.createPaddedLayout().fill(), LayoutConstants.createRowsSpec(8)));
        // The icon spans two columns and two rows and is centered both ways.
        contentPane.add(new JLabel(icon), "span 2, spany 2, ay center, ax center");

        // The message takes six columns and grows horizontally but not vertically.
        contentPane.add(new JLabel(message), "span 6, growx, growy 0");
        if(callback != null){
            JCheckBox checkBox = new JCheckBox(checkboxText);
            // A ChangeListener fires on every change to the button model, such as rollover or
            // press, not only on selection, so the callback can receive the same value several
            // times.
            checkBox.addChangeListener(e -> callback.accept(checkBox.isSelected()));
            // "newline" puts the checkbox on the row under the message, 20 pixels lower.
            contentPane.add(checkBox, "newline, gaptop 20, span 6, growx, growy 0");
        }
    }

}
