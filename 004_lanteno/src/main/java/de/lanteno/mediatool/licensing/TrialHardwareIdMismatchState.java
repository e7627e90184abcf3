/*
 * Persistent welcome-dialog state that reuses the WelcomeSerialNumberState form. It fills the form
 * with a headline and text from the TrialHardwareIdMismatch resource keys, a contact-support link
 * button and the dialog's footer component. Each of these is placed on its own row below the
 * previous one.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Icons;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.SwingResources;
import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TrialHardwareIdMismatchState
        extends WelcomeSerialNumberState<WelcomeDialog>
{

    static final String NAME = TrialHardwareIdMismatchState.class.getSimpleName();

    TrialHardwareIdMismatchState(Supplier<License> licenseSupplier,
                                 DataStore prefs)

    {
        super(NAME, "Welcome Dialog - Trial Hardware ID Mismatch", licenseSupplier, prefs);
        setPersistent(true);
    }

    @Override
    protected void populateForm(@Nonnull StateContext<WelcomeDialog> context, @Nonnull JPanel panel)
    {
        // add the description component
        LinkComponents.addDescription(panel,
                Resources.getString("WelcomeDialog.TrialHardwareIdMismatch.Headline"),
                Resources.getString("WelcomeDialog.TrialHardwareIdMismatch.Text"),
                false);
        // The button is built from the ContactSupport label and the Url.SupportTicket resource,
        // with a light-gray arrow icon from the theme.
        JComponent c = LinkComponents.createLinkButton(Resources.getString("LicenseDialog.Buttons.ContactSupport"),
                Resources.getString("Url.SupportTicket"),
                ThemeConstants.LIGHT_GRAY,
                SwingResources.getIcon(Icons.ARROW_RIGHT_CIRCLE.getGlyph(), IconStyle.REGULAR, ThemeConstants.LIGHT_GRAY));
        panel.add(c, "newline, skip 3, span, gaptop " + LicenseDialog.smallGap);
        // The dialog creates the footer component anew on each form fill, and it is placed with
        // the same small gap as the link above.
        JComponent c2 = context.getDialog().createFooterComponent();
        panel.add(c2, "newline, skip 3, span, gaptop " + LicenseDialog.smallGap);
    }
}
