/*
 * Screen shown when no license activations are left. enter sets the back button label.
 * buildContent adds the headline and text, a button linking to the support ticket URL, and the
 * dialog's status panel below it. NEXT_FOCUS leads to the state name passed in by the caller.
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

import javax.annotation.Nonnull;
import javax.swing.JPanel;

/**
 * Shown when the user has no more license activations left.
 *
 * @param <C> Container/Dialog class.
 */
class ActivationLimitReachedState<C extends LicenseDialog3<C>> extends BaseState<C> {

   /**
    * Simple class name, "ActivationLimitReachedState". It is the key other states use to reach
    * this screen.
    */
   final static String stateName = ActivationLimitReachedState.class.getSimpleName();

   ActivationLimitReachedState(@Nonnull String nextState, @Nonnull String dialogTitle) {
      super(stateName, dialogTitle);
      // nextState is chosen by whoever builds this state.
      addTransition(Transitions.NEXT_FOCUS, nextState);
   }

   @Override
   public void enter(StateContext<C> context, State<C> previous) {
      context.getDialog().setBackText(Resources.getMessage("LicenseDialog.Buttons.Back"));
   }

   @Override
   public boolean buildContent(StateContext<C> context) {
      JPanel panel = context.getDialog().getPanel();
      DialogComponents.addMessage(panel,
            Resources.getMessage("LicenseDialog.ActivationLimitReachedState.Headline"),
            Resources.getMessage("LicenseDialog.ActivationLimitReachedState.Text"),
            false);

      // The link row has a plain top gap. The status panel added after it is the row that takes
      // "ay top, pushy", so the spare height falls below the status line.
      panel.add(DialogComponents.createLinkButton(
            Resources.getMessage("LicenseDialog.Buttons.ContactSupport"),
            Resources.getMessage("Url.SupportTicket"),
            Theme.SURFACE_COLOR,
            SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.getKey(), IconSize.REGULAR, Theme.SURFACE_COLOR)),
            "newline, skip 3, span, gaptop " + LicenseDialog3.GAP_TOP);

      // Status message line
      panel.add(context.getDialog().getStatusPanel(), "newline, skip 3, span, ay top, pushy, gaptop " + LicenseDialog3.GAP_TOP);
      // Reports true unconditionally once the content is added.
      return true;
   }
}
