/*
 * Base class for license error screens in a dialog state machine. The constructor stores a
 * resource key prefix and a retry action, and maps the ok key to the given next state. onEnter
 * shows a dual choice whose "try again" label is bound to that action. needsRepaint fills the
 * prepared content panel with a headline and body looked up under the prefix, followed by a
 * support link.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JPanel;

abstract class AbstractLicenseErrorState<C extends LicenseDialog<C>> extends DefaultState<C> {

   /**
    * Resource key prefix. needsRepaint appends ".Headline" and ".Text" to it, so the prefix "X"
    * reads the keys "X.Headline" and "X.Text".
    */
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
      // The ok key leads to nextState whichever error this screen shows.
      addTransition(AnalyticsDialog.okKey, nextState);
   }

   @Override
   public void onEnter(StateMachine<C> context, State<C> previous) {
      context.getComponent().showDualChoice(Resources.getText("LicenseDialog.Buttons.TryAgain"), tryAgainAction);
   }

   @Override
   public boolean needsRepaint(StateMachine<C> context) {
      JPanel panel = context.getComponent().prepareContent();
      LinkPanels.addDescription(panel,
            Resources.getText(this.headlinePrefix + ".Headline"),
            Resources.getText(this.headlinePrefix + ".Text"),
            false);

      JButton supportLink = LinkPanels.createLink(
            Resources.getText("LicenseDialog.Buttons.ContactSupport"),
            Resources.getText("Url.SupportTicket"));
      supportLink.setIcon(SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
      // MigLayout row for the link. It starts on a new row, skips three cells, spans the rest, is
      // top-aligned and pushes vertically to take the spare height, with a DPI-scaled gap of 10
      // above.
      panel.add(supportLink, "newline, skip 3, span, ay top, pushy, gaptop " + DpiScaler.scale(10));

      // Returns true on every call, after the panel has been refilled.
      return true;
   }
}
