package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.InfoMessages;
import de.lanteno.mediatool.Resources;
import de.lanteno.state.AbstractState;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.swing.SwingResources;

import javax.annotation.Nonnull;

public class SubscriptionRefreshedState<C extends LicenseDialog3<C>> extends AbstractState<C> {

    static final String NAME = SubscriptionRefreshedState.class.getSimpleName();

    SubscriptionRefreshedState(
            final @Nonnull String errorState) {
        super(NAME, errorState);
        // Last page of the refresh flow. No transitions are added, and only the OK label is set.
        setTerminal(true);
    }

    @Override
    public void onEnter(final StateContext<C> context, final State<C> previous) {
        context.getDialog().setPrimaryText(SwingResources.getLabel("Actions.OK"));
    }

    @Override
    public boolean layoutPanel(final StateContext<C> context) {
        InfoMessages.show(context.getDialog().getContentPanel(),
                Resources.getText("LicenseDialog.SubscriptionRefreshed.Headline"),
                Resources.getText("LicenseDialog.SubscriptionRefreshed.Text"));
        return true;
    }
}
