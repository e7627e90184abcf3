/*
 * Dialog state that shows one headline with body text and sends each way of leaving it back to the
 * license info state. enter makes the window ignore the default close request. It then adds a
 * window listener and a "CloseDialog" key binding, and both transition to that state. buildView
 * fills the dialog panel with the headline and text that were given at construction.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Panels;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Transition;
import de.lanteno.state.DialogState;
import de.lanteno.state.State;
import de.lanteno.state.StateContext;
import de.lanteno.state.actions.KeyBindings;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

class InfoDialog extends DialogState<LicenseDialog> {

    private final String headline;
    private final String text;

    InfoDialog(String stateName, String description, String headline, String text) {
        super(stateName, description);
        this.headline = headline;
        this.text = text;

        // NEXT targets the same license info state as the two close paths set up in enter.
        addTransition(Transition.NEXT, LicenseInfoState.simpleName);
    }

    @Override
    public void enter(
            StateContext<LicenseDialog> controller,
            State<LicenseDialog> previousState
    ) {
        LicenseDialog dialog = controller.getDialog();
        dialog.setExitText(Resources.getMessage("Actions.ExitKyno"));
        // With DO_NOTHING_ON_CLOSE, a close request leaves the window open, so only the listener
        // added next reacts, and it does so by transitioning.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowCloseListener(this, controller));

        // The binding applies while focus is anywhere inside the content pane, so the key works
        // without the pane itself being focused.
        KeyBindings.forComponent((JComponent) dialog.getContentPane(),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .bind("CloseDialog",
                        new ActionCloseListener(this, controller))
                .install();
    }

    @Override
    public boolean buildView(
            StateContext<LicenseDialog> controller
    ) {
        JPanel panel = controller.getDialog().getPanel();

        Panels.Headline.show(panel, headline, text);

        return true;
    }

}
