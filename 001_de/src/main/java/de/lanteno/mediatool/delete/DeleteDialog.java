/*
 * Application-modal OK/Cancel dialog that warns before permanent deletion. It shows a large orange
 * warning icon beside a bold headline, with a message below, both taken from DeleteDialogMessages.
 */
package de.lanteno.mediatool.delete;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class DeleteDialog extends ButtonDialog {

    private final DeleteDialogMessages messages;

    @Inject
    public DeleteDialog(Window parent, DeleteDialogMessages messages) {
        // The dialog is created with an empty title and given the delete text just after.
        super(parent, "", Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        this.messages = messages;
        setTitle(Resources.getText("Actions.Delete"));

    }

    @Override
    protected void buildContent(Container content) {
        Icon warningIcon = SwingResources.getIcon(
            IconName.EXCLAMATION_TRIANGLE.onHoverStart(),
            Size.XX_LARGE,
            ThemeConstants.ORANGE);
        content.setLayout(new MigLayout(LayoutConstants.createPaddedLayout().fill(), LayoutConstants.createRowsSpec(8)));
        // The icon spans two columns and two rows, so the headline and message stack beside it.
        content.add(new JLabel(warningIcon), "span 2, spany 2, ay center, ax center");
        JLabel headline = new JLabel(toHtml(messages.getHeadline()));
        headline.setFont(ThemeConstants.FONT_BOLD);
        content.add(headline);
        content.add(new JLabel(toHtml(messages.getMessage())), "newline");
    }

    @Override
    protected Boolean resultValue() {
        // Always true; DeleteAction treats any other result from the dialog, null included, as a
        // refusal.
        return true;
    }

    private String toHtml(String text) {
        // Wraps the text in an HTML div of fixed width so long names wrap. The width is
        // spanWidth(6) divided by 1.3, a double printed through %s, so a span width of 390 gives
        // width:300.0px.
        return String.format("<html><div style=\"width:%spx;\">%s</div></html>",  LayoutConstants.spanWidth(6) / 1.3, text);
    }
}
