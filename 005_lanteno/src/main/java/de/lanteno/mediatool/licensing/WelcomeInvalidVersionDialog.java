/*
 * Welcome dialog state for a license that is invalid for this version. enter sets the title before
 * delegating to WelcomeDialogState, and registers the reactivated step when there is no previous
 * state. buildContent adds a headline and a text holding a date taken from the license. It adds a
 * buy-updates button when the store flag is set, and a refresh button for licenses above level
 * zero. The buttons lead to OpenLinkState and RefreshLicenseStep.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.common.license.License;
import de.lanteno.common.preferences.PreferenceStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.TextWidth;
import de.lanteno.swing.Theme;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WelcomeInvalidVersionDialog extends WelcomeDialogState<WelcomeDialog> {

    static final String simpleName = WelcomeInvalidVersionDialog.class.getSimpleName();

    /**
     * Kept here as well because buildContent needs the supplier's license for the date in the
     * text.
     */
    private final Supplier<License> licenseSupplier;
     
    /**
     * Read once in the constructor, so later changes to the resource flag do not affect this
     * state.
     */
    private final boolean storeEnabled;
    
    WelcomeInvalidVersionDialog(Supplier<License> licenseSupplier, PreferenceStore preferenceStore) {
        super(simpleName, "Welcome Dialog - License Invalid for Version", licenseSupplier, preferenceStore);
        this.licenseSupplier = licenseSupplier;
        setCloseable(true);
        this.storeEnabled = Resources.getBoolean("de.lanteno.mediatool.hasStore");
    }

    @Override
    public void enter(
            StateMachine<WelcomeDialog> controller,
            State<WelcomeDialog> previousState
    ) {
        WelcomeDialog dialog = controller.getComponent();
        dialog.setTitle(Resources.getText("WelcomeDialog.LicenseInvalidForVersion.Title"));

        super.enter(controller, previousState);

        // The reactivated step is added only when the state is entered without a predecessor, so
        // coming back from another state does not add it again.
        if (previousState == null) { 
            dialog.addStep(WelcomeReactivatedDialog.simpleName, null, null, false);
        }
        
    }
    
    @Override
    protected void buildContent(@Nonnull StateMachine<WelcomeDialog> controller, @Nonnull JPanel panel) {
        JLabel headline = new JLabel(
                UI.wrapText(Resources.getText("WelcomeDialog.LicenseInvalidForVersion.Headline"), TextWidth.of(7))
        );
        headline.setFont(ButtonFonts.HEADLINE);
        panel.add(
                headline,
                "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog3.HEADLINE_GAP
        );
        // The date comes from the supplier's license through LicenseDates.licenseToDate, not from
        // the dialog's getLicense used further down.
        panel.add(
                new JLabel(
                        UI.wrapText(
                                Resources.formatText("WelcomeDialog.LicenseInvalidForVersion.Text", LicenseDates.licenseToDate(licenseSupplier.get())), 
                                TextWidth.of(7)
                        )
                ),
                "newline, skip 3, span, gapbottom " + DpiScaler.scale(4)
        );

        if (storeEnabled) {
            JButton buyUpdates = new JButton(
                    Resources.formatText(
                            "Actions.Ellipsify",
                            Resources.getText("LicenseDialog.Buttons.BuyUpdates")
                    )
            );
            StyleClassUtils.addStyleClasses(buyUpdates, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
            buyUpdates.addActionListener(evt -> {
                controller.transitionTo(OpenLinkState.simpleName);
            });
            // When the store is enabled, the refresh button below is added with only a left gap
            // and follows this button in the same row.
            panel.add(buyUpdates, "newline, skip 3, span, split, ay top, pushy");    
        }

        // This license comes from the dialog, not from licenseSupplier, so the two sources may
        // differ.
        License license = controller.getComponent().getLicense();

        // A missing or level-0 license gets no refresh button.
        if(license != null && license.getLevel() > 0) {
            JButton refreshLicense = new JButton(
                    Resources.getText("LicenseDialog.Buttons.Refresh"),
                    SwingResources.getIcon(IconName.RELOAD.getName(), IconSize.REGULAR, Theme.SURFACE_COLOR)
            );
            StyleClassUtils.addStyleClasses(
                    refreshLicense, 
                    StyleClass.NAKED
                    , StyleClass.BUTTON_NO_INSETS
            );

            refreshLicense.addActionListener(evet -> {
                controller.transitionTo(RefreshLicenseStep.CLASS_NAME);
            });

            // Placement depends on the store flag. With the store, the button sits next to the buy
            // button after a scaled 15-unit gap. Without it, the button starts its own row and
            // takes the vertical slack.
            panel.add(
                    refreshLicense,
                    storeEnabled ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span, pushy, ay top"
            );
        }

    }
    
    
}
