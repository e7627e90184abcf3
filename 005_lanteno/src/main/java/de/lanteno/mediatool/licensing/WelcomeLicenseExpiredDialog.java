/*
 * Welcome dialog state for an expired license, laid out like the invalid-version state but with a
 * fixed text and a buy-license button. enter sets the expired title and delegates to
 * WelcomeDialogState. It adds the reactivated step only when there is no previous state.
 * buildContent stacks the headline and text, then adds a buy button when the store flag read at
 * construction is set. It adds a refresh button for licenses above level zero. The buttons lead to
 * OpenLinkState and RefreshLicenseStep respectively.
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

public class WelcomeLicenseExpiredDialog extends WelcomeDialogState<WelcomeDialog> {

    static final String simpleName = WelcomeLicenseExpiredDialog.class.getSimpleName();

    /**
     * Read once in the constructor from the resource flag.
     */
    private final boolean storeEnabled;
    
    WelcomeLicenseExpiredDialog(Supplier<License> licenseSupplier, PreferenceStore preferenceStore) {
        super(simpleName, "Welcome Dialog - License Expired", licenseSupplier, preferenceStore);
        setCloseable(true);
        this.storeEnabled = Resources.getBoolean("de.lanteno.mediatool.hasStore");
    }

    @Override
    public void enter(
            StateMachine<WelcomeDialog> controller,
            State<WelcomeDialog> previousState
    ) {
        WelcomeDialog dialog = controller.getComponent();
        dialog.setTitle(Resources.getText("WelcomeDialog.LicenseExpired.Title"));

        super.enter(controller, previousState);

        // The reactivated step is registered only when the state is entered without a predecessor.
        if (previousState == null) { 
            dialog.addStep(WelcomeReactivatedDialog.simpleName, null, null, false);
        }
        
    }
    
    @Override
    protected void buildContent(@Nonnull StateMachine<WelcomeDialog> controller, @Nonnull JPanel panel) {
        // The headline is wrapped in html tags directly, so unlike the body text it gets no
        // TextWidth limit.
        JLabel headline = new JLabel("<html>" + Resources.getText("WelcomeDialog.LicenseExpired.Headline") + "</html>");
        headline.setFont(ButtonFonts.HEADLINE);
        panel.add(
                headline,
                "skip 3, span 6, ay top, growx, gapbottom " + LicenseDialog3.HEADLINE_GAP
        );
        panel.add(
                new JLabel(
                        UI.wrapText(Resources.getText("WelcomeDialog.LicenseExpired.Text"), TextWidth.of(7))
                ),
                "newline, skip 3, span, gapbottom " + DpiScaler.scale(4)
        );

        if (storeEnabled) {
            JButton buyUpdates = new JButton(
                    Resources.formatText(
                            "Actions.Ellipsify",
                            Resources.getText("LicenseDialog.Buttons.BuyLicense")
                    )
            );
            StyleClassUtils.addStyleClasses(buyUpdates, StyleClass.CI_BUTTON, StyleClass.EMPHASIZED);
            buyUpdates.addActionListener(evt -> {
                controller.transitionTo(OpenLinkState.simpleName);
            });
            // When the store is enabled, the refresh button below shares this row.
            panel.add(buyUpdates, "newline, skip 3, span, split, ay top, pushy");    
        }

        // Uses the dialog's license, not the supplier passed to the constructor.
        License license = controller.getComponent().getLicense();

        if(license != null && license.getLevel() > 0) {
            JButton refreshLicense = new JButton(
                    Resources.getText("LicenseDialog.Buttons.Refresh"),
                    SwingResources.getIcon(IconName.RELOAD.getName(), IconSize.REGULAR, Theme.SURFACE_COLOR)
            );
            StyleClassUtils.addStyleClasses(
                    refreshLicense, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS
            );

            refreshLicense.addActionListener(evet -> {
                controller.transitionTo(RefreshLicenseStep.CLASS_NAME);
            });

            // The button sits beside the buy button with a scaled gap when the store is enabled.
            // Otherwise it starts its own row and takes the remaining height.
            panel.add(
                    refreshLicense,
                    storeEnabled ? "gapleft " + DpiScaler.scale(15) : "newline, skip 3, span, pushy, ay top"
            );
        }

    }    
}
