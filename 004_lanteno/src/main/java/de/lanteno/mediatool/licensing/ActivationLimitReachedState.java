/*
 * A wizard state for when the activation limit is reached. On entry the dialog switches to its
 * info-only button layout, using the Back label as the info text. render adds a headline and text,
 * a contact-support link button and the hardware-id label to the content panel. The constructor
 * adds one transition, BACK_TRANSITION, which leads to the state named by the back argument.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkComponents;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.FontWeight;
import de.lanteno.swing.IconType;
import de.lanteno.swing.SwingResources;
import de.lanteno.wizard.Action;
import de.lanteno.wizard.State;
import de.lanteno.wizard.StateContext;

import javax.annotation.Nonnull;
import javax.swing.JPanel;

class ActivationLimitReachedState<C extends LicenseDialog<C>> extends State<C> {
    /**
     * Used as this state's name, so other states can target it by its class name.
     */
    static final String stateName = ActivationLimitReachedState.class.getSimpleName();

    ActivationLimitReachedState(@Nonnull String back, @Nonnull String headerKey) {
        super(stateName, headerKey);

        // The back target is passed in, so the same state can return to whichever state names it.
        addTransition(ButtonDialog.BACK_TRANSITION, back);
    }

    @Override
    public void onEnter(StateContext<C> context, Action<C> action) {
        context.getDialog().showInfoOnly(Resources.getString("LicenseDialog.Buttons.Back"));
    }

    @Override
    public boolean render(StateContext<C> context) {
        final JPanel dialogPanel = context.getDialog().getContentPanel();

        LinkComponents.addDescription(dialogPanel,
                Resources.getString("LicenseDialog.ActivationLimitReachedState.Headline"),
                Resources.getString("LicenseDialog.ActivationLimitReachedState.Text"),
                false);

        dialogPanel.add(LinkComponents.createIconLinkButton(
                Resources.getString("LicenseDialog.Buttons.ContactSupport"),
                Resources.getString("Url.SupportTicket"),
                ThemeConstants.accent,
                SwingResources.getIcon(IconType.ARROW_RIGHT_CIRCLE.getGlyph(), FontWeight.REGULAR, ThemeConstants.accent)),
                "newline, skip 3, span, gaptop " + LicenseDialog.smallGap);

        // "pushy" gives this row the leftover height, and "ay top" keeps the label at the top of
        // that space.
        dialogPanel.add(context.getDialog().createUdidLabel(), "newline, skip 3, span, ay top, pushy, gaptop " + LicenseDialog.smallGap);

        return true;
    }
}
