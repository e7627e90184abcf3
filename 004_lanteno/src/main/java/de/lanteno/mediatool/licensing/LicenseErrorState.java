/*
 * License dialog state shown after a failed license operation. It shows a headline, text and a
 * contact-support link, and labels the buttons with the retry text and a caller-given second
 * label. OK goes to the secondary transition passed in by the dialog.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.DialogActions;
import de.lanteno.mediatool.Resources;
import de.lanteno.states.AbstractState;
import de.lanteno.states.State;
import de.lanteno.states.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.IconType;
import de.lanteno.swing.SwingResources;
import de.lanteno.mediatool.util.LinkComponents;

import javax.swing.JPanel;

class LicenseErrorState<C extends LicenseDialog<C>> extends AbstractState<C> {
    /**
     * Key other states, such as DeactivateLicenseState and TrialSignupSubmitState, use to switch
     * here on failure.
     */
    static String stateName = LicenseErrorState.class.getSimpleName();
    /**
     * Used as the second button's label in enter; LicenseDialog2 passes the close text.
     */
    private final String retryTarget;

    LicenseErrorState(String secondaryTransition, String name, String retryTarget) {
        super(
                stateName,
                name
        );
        this.retryTarget = retryTarget;
        addTransition(DialogActions.OK, secondaryTransition);
    }

    @Override
    public void enter(StateContext<C> context, State<C> sendingState) {
        C dialog = context.getDialog();
        dialog.setButtonLabels(Resources.getString("LicenseDialog.Buttons.TryAgain"), retryTarget);
    }

    @Override
    public boolean layoutPanel(StateContext<C> context) {
        JPanel panel = context.getDialog().getContentPanel();
        LinkComponents.addDescription(
                panel,
                Resources.getString("LicenseDialog.Error.Headline"),
                Resources.getString("LicenseDialog.Error.Text"),
                false
        );

        // The support link sits on a new row three cells in, aligned to the top and pushing the
        // remaining height below it.
        panel.add(LinkComponents.createLinkButton(
                Resources.getString("LicenseDialog.Buttons.ContactSupport"),
                Resources.getString("Url.SupportTicket"),
                ThemeConstants.LIGHT_GRAY,
                SwingResources.getIcon(IconType.ARROW_RIGHT_CIRCLE.getCode(), IconStyle.REGULAR, ThemeConstants.LIGHT_GRAY)),
                "newline, skip 3, span, ay top, pushy, gaptop " + LicenseDialog.smallGap);
        return true;
    }
}
