/*
 * Welcome dialog page for a hardware ID mismatch, laid out as a single column. buildContent adds a
 * headline and text from resources, a button linking to the support ticket URL, and the dialog's
 * status panel. The constructor adds no transitions.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.core.license.License;
import de.lanteno.core.preferences.PreferenceStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ui.DialogComponents;
import de.lanteno.state.StateContext;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JPanel;

public class HardwareIdMismatchState extends WelcomeDialogState<WelcomeDialog> {

   /**
    * Simple class name, used as the key to reach this page.
    */
   final static String stateName = HardwareIdMismatchState.class.getSimpleName();

   HardwareIdMismatchState(Supplier<License> trialSupplier, PreferenceStore preferences) {
      super(HardwareIdMismatchState.stateName, "Welcome Dialog - Hardware ID Mismatch", trialSupplier, preferences);
      // Asks the base class for the single-column layout instead of the default one.
      setSingleColumn(true);
   }

   @Override
   protected void buildContent(@Nonnull StateContext<WelcomeDialog> context, @Nonnull JPanel panel) {
      DialogComponents.addMessage(panel,
            Resources.getText("WelcomeDialog.HardwareIdMismatch.Headline"),
            Resources.getText("WelcomeDialog.HardwareIdMismatch.Text"),
            false);

      // The link button uses the surface color for its text and its arrow icon, like the other
      // license error screens.
      panel.add(DialogComponents.createLinkButton(
            Resources.getText("LicenseDialog.Buttons.ContactSupport"),
            Resources.getText("Url.SupportTicket"),
            Theme.SURFACE_COLOR,
            SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.getKey(), IconSize.REGULAR, Theme.SURFACE_COLOR)),
            "newline, skip 3, span, gaptop " + LicenseDialog3.GAP_TOP);

      // Status panel below the message
      panel.add(context.getDialog().getStatusPanel(), "newline, skip 3, span, gaptop " + LicenseDialog3.GAP_TOP);
   }
}
