/*
 * Builds the content of the modal license expired dialog opened by LicenseErrorAction. A dark
 * inner panel fills the dialog. It holds an optional orange headline from the action's message and
 * the expiry text. When the resources enable a store, it also holds a link button that opens the
 * purchase page in the system browser.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class LicenseExpiredDialog2 extends ButtonDialog<Void> {
    /**
     * The action that opened this dialog; buildContent reads its message for the headline.
     */
    final LicenseErrorAction owner;

    LicenseExpiredDialog2(
            LicenseErrorAction owner,
            Window parent,
            String title,
            Dialog.ModalityType modality,
            ButtonType ... buttons) {
        super(parent, title, modality, buttons);
        this.owner = owner;
    }

    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout("insets 0, fill"));
        content.setBackground(DarkLookAndFeel.darkBackground);

        String text = Resources.getString("WelcomeDialog.LicenseExpired.Text");
        // Inner panel using the default filled layout, with its row spec from createRowsSpec(8).
        JPanel bar = new JPanel(new MigLayout(LayoutConstants.defaultLayout().fill(), LayoutConstants.createRowsSpec(8)));
        // optional headline with the message set on the owning action
        if (!Strings.isNullOrEmpty(owner.message)) {
            JTextComponent headlineLabel = TextComponents.newLabeledField(owner.message);
            headlineLabel.setForeground(ThemeConstants.ORANGE);
            bar.add(headlineLabel, "skip 2, span, growx, gapbottom " + DpiScaler.scale(12));
        }
        // The expiry text always appears, two cells in, with the same scaled 12 pixel gap below as
        // the headline.
        bar.add(TextComponents.newSizedTextArea(text, 0, 3), "skip 2, span, growx, gapbottom " + DpiScaler.scale(12));

        // The store link appears only when this optional boolean resource is true.
        if (Resources.getOptionalBoolean("de.lanteno.mediatool.hasStore")) {
            JButton link = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.VisitStore")));
            link.setFocusable(false);
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            link.setForeground(Color.WHITE);
            // Styled as a plain, emphasized button without insets so it looks like a link.
            StyleClasses.addStyleClasses(link, StyleClass.NAKED, StyleClass.EMPHASIZED, StyleClass.BUTTON_NO_INSETS);
            link.addActionListener(e -> {
                // The store address is built on each click, not when the dialog is built.
                String storeUrl = ServiceUrls.getInstance().buyUrl("");
                try {
                    Desktop.getDesktop().browse(new URI(storeUrl));
                } catch (Exception ex) {
                    LicenseErrorAction.LOG.warn("Could not parse and open link {}", storeUrl);
                }
            });
            bar.add(link, "skip 2, span");
        }
        content.add(bar, "span, growx, growy");
    }
}
