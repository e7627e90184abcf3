/*
 * Shows an application-modal message with an OK option. Its headline and body come from resource
 * keys built from the prefix given by the caller. With prefix "P", it reads "P.Content.Headline",
 * and "P.Content.Text" formatted with the constructor's extra arguments.
 */
package de.lanteno.mediatool.update;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.scaling.ScaleUtils;
import de.lanteno.swing.text.TextComponents;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateMessageDialog extends UpdateBaseDialog<UpdateAction> {

    private final String resourcePrefix;
    /**
     * Kept as passed and used only when addContent formats the body text.
     */
    private final Object[] messageArgs;

    UpdateMessageDialog(Window parent, String resourcePrefix, Object... messageArgs) {

        super(parent, Resources.getMessage("UpdateDialog.Update.Title"), Dialog.ModalityType.APPLICATION_MODAL, DialogOption.OK_BUTTON);

        this.resourcePrefix = resourcePrefix;
        this.messageArgs = messageArgs;

        int w = getDefaultWidth();
        setMinimumSize(new Dimension(w, ScaleUtils.scale(150)));
        setSize(w, ScaleUtils.scale(150));
    }

    @Override
    protected void addContent(JPanel content) {

        JLabel headline = new JLabel(Resources.getMessage(this.resourcePrefix + ".Content.Headline"));
        headline.setFont(ButtonFonts.headlineFont);
        content.add(headline, "span, growx, gapbottom " + ScaleUtils.scale(5));

        content.add(TextComponents.createTextComponent(Resources.getFormatted(this.resourcePrefix + ".Content.Text", this.messageArgs),
                5, 2),
                "span, growx, pushy, ay top");
    }
}
