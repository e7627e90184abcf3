/*
 * Informational wizard page telling the user that no premium trial is available, with a standard
 * header and an OK button.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.StepKeys;
import de.lanteno.mediatool.ui.PageHeaders;
import de.lanteno.swing.SwingResources;
import de.lanteno.wizard.AbstractStep;
import de.lanteno.wizard.Step;
import de.lanteno.wizard.StepContext;

import javax.annotation.Nonnull;

class NoPremiumTrialPage<C extends LicenseDialog3<C>> extends AbstractStep<C> {

    static final String NAME = NoPremiumTrialPage.class.getSimpleName();

    NoPremiumTrialPage(@Nonnull final String title, final String debugIdentifier) {
        super(NAME, debugIdentifier);
        setInformational(true);
        // The constructor argument, though called title, is stored as the step to return to.
        putProperty(StepKeys.RETURN_STEP, title);
    }

    @Override
    public void onEnter(StepContext<C> context, Step<C> previousStep) {
        // Relabels the OK button on every entry using the shared Swing message text.
        context.getDialog().setOkButtonText(SwingResources.getMessage("Actions.OK"));
    }

    @Override
    public boolean layoutPanel(StepContext<C> context) {
        PageHeaders.addStandardHeader(context.getDialog().getContentPanel(), Resources.getText("LicenseDialog.NoPremiumTrialAvailableState.Headline"), Resources.getText("LicenseDialog.NoPremiumTrialAvailableState.Text"));
        return true;
    }

}
