/*
 * Wizard page shown when the license server cannot be reached, offering to try again, a secondary
 * action, offline activation and a support link. Its return step is decided anew on each entry: it
 * is taken from a preceding NamedState, otherwise from the fallback name given at construction.
 * The extra button is wired by property to the offline activation form. The layout shows the
 * dialog's current error text below the offline hint.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.StepKeys;
import de.lanteno.mediatool.ui.PageHeaders;
import de.lanteno.swing.DynamicLabel;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Sizes;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.wizard.AbstractStep;
import de.lanteno.wizard.Step;
import de.lanteno.wizard.StepContext;

import java.awt.Desktop;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NoConnectionPage<C extends LicenseDialog3<C>> extends AbstractStep<C> {

    private static final Logger LOG = LoggerFactory.getLogger(NoConnectionPage.class);

    static String NAME = NoConnectionPage.class.getSimpleName();

    /**
     * Holds a step name used as the fallback return step; the shown code never displays it.
     */
    @Nonnull
    private final String errorMessage;
    /**
     * Label for the secondary button, set on every entry.
     */
    @Nullable
    private final String subtitle;

    NoConnectionPage(@Nonnull final String errorMessage, @Nonnull final String buttonsErrorState, @Nonnull final String debugIdentifier) {
        super(NAME, debugIdentifier);
        this.errorMessage = errorMessage;
        subtitle = buttonsErrorState;
        putProperty(StepKeys.RETURN_STEP, errorMessage);
        // Routes the extra button to the offline activation form.
        putProperty(LicenseDialog3.EXTRA_BUTTON_STEP, OfflineActivationFormState.simpleName);
    }

    @Override
    public void onEnter(StepContext<C> context, Step<C> previousStep) {
        // The property persists between visits, so the else branch resets it; without that reset,
        // a return step from an earlier NamedState would stick.
        if (previousStep instanceof NamedState<?>) {
            putProperty(StepKeys.RETURN_STEP, ((NamedState<?>) previousStep).getReturnStep());
        }
        else {
            putProperty(StepKeys.RETURN_STEP, errorMessage);
        }

        LicenseDialog3<C> dialog = context.getDialog();
        dialog.setBackButtonVisible(false);
        dialog.setPrimaryButtonText(Resources.getText("LicenseDialog.Buttons.TryAgain"));
        dialog.setSecondaryButtonText(subtitle);
        dialog.showSecondaryButton();
        // The ellipsis pattern wraps the offline activation label, marking that it opens a further
        // form.
        dialog.setExtraButtonText(Resources.formatText(Resources.getText("Actions.Ellipsify"), Resources.getText("LicenseDialog.Buttons.OfflineActivation")));
        dialog.showExtraButton();
    }

    @Override
    public boolean layoutPanel(StepContext<C> context) {
        LicenseDialog3<C> dialog = context.getDialog();
        JPanel content = dialog.getContentPanel();

        PageHeaders.addHeader(content, Resources.getText("LicenseDialog.NoConnection.Headline"), Resources.getText("LicenseDialog.NoConnection.Text"), false);
        content.add(new JLabel(UI.htmlColored(Resources.getText("LicenseDialog.NoConnection.OfflineText"), Theme.GRAY_160, Sizes.textWidth(7))),
                "newline, skip 3, span, gapbottom 0, gaptop " + LicenseDialog3.SECTION_GAP);

        DynamicLabel errorLabel = new DynamicLabel(dialog.getErrorText());
        errorLabel.setForeground(Theme.OVERLAY_175);
        // The negative top pad, five pixels scaled for DPI, pulls the error text up close to the
        // offline hint.
        content.add(errorLabel, "newline, skip 3, span, gaptop 0, pad " + DpiScaler.scale(-5) + " 0 0 0");

        JButton errorButton = new JButton(Resources.getText("LicenseDialog.Buttons.ContactSupport"),
                SwingResources.getIcon(IconName.ARROW_RIGHT_CIRCLE.getResourceName(), IconSize.REGULAR, Theme.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(errorButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        // Any failure, whether a malformed URL or a desktop that cannot browse, is only logged as
        // a warning, so the click then does nothing visible.
        errorButton.addActionListener(e -> {
            String url = Resources.getText("Url.SupportTicket");
            try {
                Desktop.getDesktop().browse(new URI(url));
            }
            catch (Exception e1) {
                LOG.warn("Could not parse and open link {}", url);
            }
        });
        content.add(errorButton, "newline, skip 3, span, pushy, ay top");

        return true;
    }

}
