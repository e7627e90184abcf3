/*
 * Informational wizard page shown by the expiry dialog for an active time-limited license, telling
 * the user how many whole days remain. Entering it hides the back button and relabels cancel as
 * close. The layout then stacks a headline, the days text, an optional buy button, gray help text
 * and an optional refresh button. The buy button jumps to the link-opening step and the refresh
 * button to the license refresh step, both through the step context.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.license.License;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ButtonFonts;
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

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LicenseExpiredPage<C extends LicenseDialog3<C>> extends AbstractStep<C> {

    static final String NAME = LicenseExpiredPage.class.getSimpleName();

    /**
     * Read once at construction from resources; when false the buy button is left out.
     */
    private final boolean hasStore;

    LicenseExpiredPage() {
        super(NAME, "Welcome Dialog - License Expired");
        setInformational(true);
        this.hasStore = Resources.getBoolean("de.lanteno.mediatool.hasStore");
    }

    @Override
    public void onEnter(StepContext<C> context, Step<C> previousStep) {
        LicenseDialog3<C> dialog = context.getDialog();

        dialog.setBackButtonVisible(false);
        dialog.setCancelButtonText(Resources.getText("Actions.Close"));

        // The next step is pointed at the license-activated step only when the page is entered
        // with no previous step, as when it is the dialog's start step.
        if (previousStep == null) {
            dialog.setNextStep(LicenseActivatedStep.STEP_NAME, null, null, false);
        }
    }

    @Override
    public boolean layoutPanel(StepContext<C> context) {
        JPanel content = context.getDialog().getContentPanel();
        JLabel headline = new JLabel(UI.html(Resources.getText("LicenseWillExpireDialog.Main.Headline")));
        headline.setFont(ButtonFonts.HEADLINE);
        // Each row skips the first three layout cells, keeping all page content in one indented
        // column.
        content.add(headline, "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog3.SECTION_GAP);

        // Duration.toDays truncates, so an expiry 36 hours away shows 1 day and one under 24 hours
        // away shows 0.
        long days = Duration.between(ZonedDateTime.now(), context.getDialog().getLicense().getValidUntil().atZone(ZoneId.systemDefault())).toDays();
        content.add(new JLabel(UI.htmlWrapped(Resources.formatText("LicenseWillExpireDialog.Main.Text", days), Sizes.textWidth(7))),
                "newline, skip 3, span, gapbottom " + LicenseDialog3.PARAGRAPH_GAP);

        if (hasStore) {
            JButton buyButton = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.BuyPermanentLicense")));
            StyleClassUtils.addStyleClasses(buyButton, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
            buyButton.addActionListener(e -> context.goTo(OpenLinkState.simpleName));
            content.add(buyButton, "newline, skip 3, span, split");
        }

        content.add(new JLabel(UI.htmlColored(Resources.getText("LicenseWillExpireDialog.Main.HelpText"), Theme.GRAY_160, Sizes.textWidth(7))),
                "newline, skip 3, span, gapbottom " + LicenseDialog3.PARAGRAPH_GAP + ", gaptop " + DpiScaler.scale(30));


        // The license is fetched again here and null-checked; refresh is offered only when its
        // refresh count is above zero.
        License license = context.getDialog().getLicense();
        if (license != null && license.getRefreshCount() > 0) {
            JButton refresh = new JButton(Resources.getText("LicenseDialog.Buttons.Refresh"), SwingResources.getIcon(IconName.RELOAD.getResourceName(), IconSize.REGULAR, Theme.SURFACE_COLOR));
            StyleClassUtils.addStyleClasses(refresh, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);

            refresh.addActionListener(e -> context.goTo(RefreshLicenseStep.CLASS_NAME));
            content.add(refresh, "newline, skip 3, span, pushy, ay top");
        }
        return true;
    }

}
