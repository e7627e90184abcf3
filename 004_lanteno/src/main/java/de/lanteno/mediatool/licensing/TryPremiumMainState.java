/*
 * First page of the try-premium dialog. Entering it fills the description panel with a headline
 * and text. The transition into it labels the dialog's buttons as an OK action and Cancel. A
 * CONFIRM event moves the machine on to PremiumTrialSignupState.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogEvents;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.DialogTexts;
import de.lanteno.ui.AbstractState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateContext;

class TryPremiumMainState extends AbstractState<TryPremiumDialog> {

  static final String STATE_NAME = TryPremiumMainState.class.getSimpleName();

  TryPremiumMainState() {
    super(STATE_NAME, "Try Premium Dialog - Main");
    addTransition(
        DialogEvents.CONFIRM,
        PremiumTrialSignupState.stateName
    );
  }

  /**
   * Sets only the button captions; the page content is added in onEnter.
   */
  @Override
  public void onTransition(StateContext<TryPremiumDialog> context,
      State<TryPremiumDialog> fState) {
    context.getOwner().showInfoAndNextAction(Resources.getString("TryPremiumDialog.MainState.OK"), Resources.getString("Actions.Cancel"));
  }

  @Override
  public boolean onEnter(StateContext<TryPremiumDialog> context) {
    DialogTexts.addDescription(
        context.getOwner().getDescriptionPanel(),
        Resources.getString("TryPremiumDialog.MainState.Headline"),
        Resources.getString("TryPremiumDialog.MainState.Text")
    );

    // Returns true in all cases after adding the description.
    return true;
  }

}
