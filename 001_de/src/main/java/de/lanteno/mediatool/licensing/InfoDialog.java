/*
 * Generic message page of the license dialog that shows a title and message and sends every way
 * out of it to the license-activated state. The OK transition, the CloseDialog key binding and the
 * window close button all lead there; onEnter wires the last two, and needsRepaint draws the text.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.StateMachine;
import de.lanteno.ui.State;
import de.lanteno.ui.action.ContextMenuBuilder;

import javax.swing.JComponent;
import javax.swing.WindowConstants;

class InfoDialog extends DefaultState<LicenseDialog2>
{
    private final String title;
    private final String message;

    InfoDialog(final String name, final String label, final String title, final String message)
    {
        super(name, label);
        this.title = title;
        this.message = message;
        addTransition(AnalyticsDialog.okKey, LicenseActivatedState.stateName);
    }

    @Override
    public void onEnter(StateMachine<LicenseDialog2> machine, State<LicenseDialog2> previous)
    {
        LicenseDialog2 dialog = machine.getComponent();
        dialog.trackScreen(Resources.getText("Actions.ExitKyno"));
        // The window's own close is turned off so the listener added next runs the transition
        // instead; otherwise the window would close without passing through the state machine.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowCloseListener(this, machine));

        ContextMenuBuilder.forComponent((JComponent) dialog.getContentPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .bind("CloseDialog", new CloseButtonListener(this, machine))
                .build();
    }

    @Override
    public boolean needsRepaint(StateMachine<LicenseDialog2> machine)
    {
        // Adds the title and message to the freshly prepared content panel; returning true asks
        // for a repaint.
        LinkPanels.addDescription(machine.getComponent().prepareContent(), this.title, this.message);
        return true;
    }
}
