/*
 * Generic error screen for a failed license request. enter sets the try-again button to the action
 * given in the constructor. buildContent adds a headline, text and a support ticket link.
 * NEXT_FOCUS leads back to restartName.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Transitions;
import de.lanteno.mediatool.ui.DialogComponents;
import de.lanteno.state.BaseState;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import javax.swing.JPanel;

/**
 * Shown when a license request fails with a general error for which no more specific message is displayed.
 *
 * @param <C> Container/Dialog class.
 */
class LicenseErrorState<C extends LicenseDialog3<C>> extends BaseState<C> {

   /**
    * Simple class name. PartnerTrialSignupState goes to it when storing a license or sending the
    * request fails.
    */
   static String stateName = LicenseErrorState.class.getSimpleName();
   private final String tryAgainAction;

   LicenseErrorState(String restartName, String dialogTitle, String tryAgainAction) {
      super(stateName, dialogTitle);
      this.tryAgainAction = tryAgainAction;
      // restartName is the state the user returns to via NEXT_FOCUS.
      addTransition(Transitions.NEXT_FOCUS, restartName);
   }

   @Override
   public void enter(StateContext<C> context, State<C> previous) {
      context.getDialog().setTryAgainButton(Resources.getMessage("LicenseDialog.Buttons.TryAgain"), tryAgainAction);
   }

   @Override
   public boolean buildContent(StateContext<C> context) {
      JPanel panel = context.getDialog().getPanel();
      DialogComponents.addMessage(panel,
            Resources.getMessage("LicenseDialog.Error.Headline"),
            Resources.getMessage("LicenseDialog.Error.Text"),
            false);

      // Nothing follows the link, so the link row itself takes "ay top, pushy" and absorbs the
      // spare height.
      panel.add(DialogComponents.createLinkButton(
            Resources.getMessage("LicenseDialog.Buttons.ContactSupport"),
            Resources.getMessage("Url.SupportTicket"),
            Theme.SURFACE_COLOR,
            SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.getKey(), IconSize.REGULAR, Theme.SURFACE_COLOR)),
            "newline, skip 3, span, ay top, pushy, gaptop " + LicenseDialog3.GAP_TOP);

      return true;
   }
}
