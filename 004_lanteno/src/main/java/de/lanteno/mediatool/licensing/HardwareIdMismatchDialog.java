/*
 * Welcome dialog state, marked terminal, that tells the user the hardware id does not match. Its
 * form holds a headline and text, a contact-support link button and the dialog's udid label.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JPanel;

public class HardwareIdMismatchDialog extends WelcomeSerialNumberState<WelcomeDialog> {
    static final String stateName = HardwareIdMismatchDialog.class.getSimpleName();

    HardwareIdMismatchDialog(
            Supplier<License> currentLicense,
            DataStore settingsStore) {
        super(stateName, "Welcome Dialog - Hardware ID Mismatch", currentLicense, settingsStore);
        setTerminal(true);
    }

    @Override
    protected void populateForm(@Nonnull StateMachine<WelcomeDialog> context, @Nonnull JPanel panel) {
        LinkComponents.addDescription(
                panel,
                Resources.getText("WelcomeDialog.HardwareIdMismatch.Headline"),
                Resources.getText("WelcomeDialog.HardwareIdMismatch.Text"),
                false
        );
        // The link button opens the support ticket address taken from resources, with a light gray
        // arrow icon. It sits on a new row, three cells in and spanning the rest, below a small
        // gap, and the udid label is added after it.
        panel.add(LinkComponents.createLinkButton(
                Resources.getText("LicenseDialog.Buttons.ContactSupport"),
                Resources.getString("Url.SupportTicket"),
                ThemeConstants.LIGHT_GRAY,
                SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY)),
                "newline, skip 3, span, gaptop " + LicenseDialog.smallGap);
        context.getComponent().addUdidLabel(panel);
    }
}
