/*
 * Final page shown after a successful subscription refresh; setTerminal marks it as an end state.
 * Entering it records an analytics screen named by the OK text, and repainting adds the refreshed
 * headline and text to the dialog's content panel.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.SwingResources;

import javax.annotation.Nonnull;

public class SubscriptionRefreshedState<C extends LicenseDialog<C>> extends DefaultState<C> {

    static final String NAME = SubscriptionRefreshedState.class.getSimpleName();

    SubscriptionRefreshedState(
            final @Nonnull String errorState) {
        super(NAME, errorState);
        setTerminal(true);
    }

    @Override
    public void onEnter(final StateMachine<C> context, final State<C> previous) {
        context.getComponent().trackScreen(SwingResources.getText("Actions.OK"));
    }

    @Override
    public boolean needsRepaint(final StateMachine<C> context) {
        LinkPanels.addDescription(context.getComponent().getContentPanel(),
                Resources.getText("LicenseDialog.SubscriptionRefreshed.Headline"),
                Resources.getText("LicenseDialog.SubscriptionRefreshed.Text"));
        return true;
    }
}
