package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Transitions;
import de.lanteno.mediatool.ui.DialogComponents;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import javax.annotation.Nonnull;
import javax.swing.JPanel;

/**
 * Base for error pages whose text comes from resource keys built from headlinePrefix. For example,
 * the prefix "LicenseDialog.Error" reads "LicenseDialog.Error.Headline" and
 * "LicenseDialog.Error.Text".
 */
abstract class AbstractLicenseErrorState<C extends LicenseDialog3<C>> extends DefaultState<C> {

   private final String headlinePrefix;
   private final String tryAgainAction;

   AbstractLicenseErrorState(@Nonnull String stateName,
                             String nextState,
                             String dialogTitle,
                             String headlinePrefix,
                             String tryAgainAction) {
      super(stateName, dialogTitle);
      this.headlinePrefix = headlinePrefix;
      this.tryAgainAction = tryAgainAction;
      addTransition(Transitions.NEXT_FOCUS, nextState);
   }

   @Override
   public void enter(StateMachine<C> context, State<C> previous) {
      // The try-again button is set again on every entry, because states share one dialog.
      context.getComponent().setTryAgainButton(Resources.getText("LicenseDialog.Buttons.TryAgain"), tryAgainAction);
   }

   @Override
   public boolean buildContent(StateMachine<C> context) {
      JPanel panel = context.getComponent().getPanel();
      DialogComponents.addMessage(panel,
            Resources.getText(this.headlinePrefix + ".Headline"),
            Resources.getText(this.headlinePrefix + ".Text"),
            false);

      panel.add(DialogComponents.createLinkButton(
            Resources.getText("LicenseDialog.Buttons.ContactSupport"),
            Resources.getText("Url.SupportTicket"),
            Theme.SURFACE_COLOR,
            SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.getKey(), IconSize.REGULAR, Theme.SURFACE_COLOR)),
            "newline, skip 3, span, ay top, pushy, gaptop " + LicenseDialog3.GAP_TOP);

      return true;
   }
}
