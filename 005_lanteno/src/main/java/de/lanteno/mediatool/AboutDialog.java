/*
 * Shows a modeless about dialog with the application name, version and build number, an edition or
 * trial line, build details for non-release builds, trial progress, a descriptive text and a link
 * button to the ffmpeg source for the running version. The constructor reads the license once and
 * stores the trial state and day counts in fields. populatePanel later reads those fields, plus
 * the static build info on MediaTool, to decide which rows to add and which row gets the bottom
 * gap. A left-aligned button opens a configuration dialog built from the registries passed in.
 */
package de.lanteno.mediatool;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.context.Feature;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.menu.OpenLinkAction;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.dialog.ButtonAlignment;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.StandardDialog;
import de.lanteno.swing.layout.ScaleUtils;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutDialog extends BaseDialog<Void> {

    private Application versionInfo;
    private final PreferenceStore settings;
    private final boolean premium;
    private final boolean jellyfish;
    /**
     * Stays 0 unless the trial end lies in the future; it fills the trial text and sets the
     * progress bar value.
     */
    private long trialDaysLeft = 0;
    /**
     * Whole days from license start to end, rounded up, used as the progress bar maximum; it stays
     * 0 when the start is not before the end.
     */
    private long trialDaysTotal;
    /**
     * Set from the license mode, and forced to false if reading the license throws, so the dialog
     * then shows no trial rows.
     */
    private boolean trial;
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    public AboutDialog(
            Window parent, Application versionInfo, PreferenceStore settings, MountPointRegistry libraryRegistry, ProviderRegistry providerRegistry,
            LicenseService licenseService, AppContext appContext) {
        super(
                parent,
                Resources.getMessage("AboutDialog.Title") + " " + versionInfo.getName(),
                260,
                Dialog.ModalityType.MODELESS,
                DialogOption.OK_BUTTON
        );

        this.versionInfo = versionInfo;
        this.settings = settings;
        // Both edition flags only choose the edition label text in populatePanel.
        premium = appContext.hasFeature(Edition.PREMIUM_EDITION);
        jellyfish = appContext.hasAnyFeature(new Feature[] {Edition.JELLYFISH_EDITION});
        
        // Any exception while reading the license or its dates is caught here, so a bad license
        // never stops the dialog from opening; it only drops the trial rows.
        try {
            License l = licenseService.getLicense();
            trial = l.hasMode(LicenseMode.TRIAL);
            if (trial) {
                Instant validUntil = l.getValidUntil();
                Instant validFrom = l.getValidFrom();
                Instant now = Instant.now();
                if (validUntil.isAfter(now)) {
                    // Hours are divided by 24 and rounded up, so a part day counts as a full day:
                    // 30 hours left gives 1.25, shown as 2 days.
                    trialDaysLeft = (long) Math.ceil(Duration.between(now, validUntil).toHours() / 24.0);
                }
                trialDaysTotal = 0L;
                if (validFrom.isBefore(validUntil)) {
                    // Same rounding for the full span, so 336 hours gives exactly 14 days.
                    trialDaysTotal = (long) Math.ceil(Duration.between(validFrom, validUntil).toHours() / 24.0);
                }
            }
        } catch (Exception e) {
            trial = false;
            logger.warn("Invalid license", e);
        }
        
        setOkButtonText(Resources.getMessage("Actions.Close"));

        JButton configurationDetailsButton = new JButton(Resources.getMessage("AboutDialog.Buttons.ConfigurationDetails"));
        configurationDetailsButton.addActionListener(e -> {
            // A new configuration dialog is built on each click, with this dialog as its parent
            // and the same version info, settings and registries.
            StandardDialog dialog = new ConfigurationDialog(
                    this,
                    this,
                    Resources.getMessage("AboutDialog.Buttons.ConfigurationDetails"),
                    new DialogOption[] {DialogOption.OK_BUTTON, DialogOption.RESIZABLE},
                    versionInfo,
                    settings,
                    libraryRegistry,
                    providerRegistry
            );
            dialog.setOkButtonText(Resources.getMessage("Actions.Close"));
            dialog.showDialog();
        });
        
        addButton(configurationDetailsButton, ButtonAlignment.LEFT);
    }

    @Override
    protected void populatePanel(JPanel content) {

        // Builds that are not from a release branch show their build details
        boolean personalBuild = MediaTool.buildBranch != null && !MediaTool.buildBranch.startsWith("release/");
        // When this flag is false and no trial runs, no edition label is added at all.
        boolean hasEditions = Resources.getRequiredBoolean("de.lanteno.mediatool.hasEditions");
        
        JLabel versionLabel = new JLabel(versionInfo.getName() + " " + Resources.getMessage("AboutDialog.Version") + " " + versionInfo.getVersion().getLabel() + " (" + MediaTool.buildNumber + ")");
        versionLabel.setFont(ButtonFonts.HEADLINE);
        // The scaled 20-unit bottom gap closes the header block, so the version label only takes
        // it when no edition or trial label follows.
        String c = "skip 3, span 8, growx";
        if (!hasEditions && !trial) {
            c += ", gapbottom " + ScaleUtils.scale(20);
        }
        content.add(versionLabel, c);

        if (hasEditions || trial) {

            // Trial wins over Jellyfish, then Premium, then Standard when choosing the label text.
            JLabel licenseLabel = new JLabel(Resources.getMessage(trial ? "Edition.Trial" : (jellyfish ? "Edition.Jellyfish" : (premium ? "Edition.Premium" : "Edition.Standard"))));
            licenseLabel.setFont(ButtonFonts.HEADLINE);
            licenseLabel.setForeground(Theme.PALE_CYAN);
            // When build detail rows follow, the gap moves below them instead.
            content.add(licenseLabel, "newline, skip 3, span 8, growx" + (personalBuild ? "" : ", gapbottom " + ScaleUtils.scale(20)));
        }

        if (personalBuild) {
            // The build timestamp is read as epoch milliseconds and printed as a UTC date-time.
            JLabel buildDateLabel = new JLabel("Built on " + ZonedDateTime.ofInstant(Instant.ofEpochMilli(MediaTool.buildTimestamp), ZoneOffset.UTC));
            buildDateLabel.setForeground(Theme.GRAY_119);
            content.add(buildDateLabel, "newline, skip 3, span 8, growx");

            if (!MediaTool.buildBranch.isEmpty() && !MediaTool.buildCommit.isEmpty()) {
                // Added only when branch and commit are both non-empty; the commit is cut to at
                // most 11 characters, so a 40-character hash shows its first 11 and a shorter one
                // shows in full.
                JLabel buildBranchLabel = new JLabel("from branch " + MediaTool.buildBranch + " (" + MediaTool.buildCommit.substring(0, Math.min(11, MediaTool.buildCommit.length())) + ")");
                buildBranchLabel.setForeground(Theme.GRAY_119);
                content.add(buildBranchLabel, "newline, skip 3, span 8, growx, gapbottom " + ScaleUtils.scale(20));
            }
        }

        if (trial) {
            // The days-left count is filled into the localized trial text, which the label renders
            // as HTML.
            content.add(new JLabel("<html>" + Resources.getFormatted("WelcomeDialog.TrialActive.Text", new Object[] {trialDaysLeft}) + "</html>"), "newline, skip 3, span 6, growx, gapbottom " + ScaleUtils.scale(1));
            // The bar runs from 0 to the total trial days and is filled to the days left, so 2 of
            // 14 shows a small filled part.
            JProgressBar progressBar = new JProgressBar(0, (int)trialDaysTotal);
            progressBar.setValue((int)trialDaysLeft);
            progressBar.setStringPainted(false);
            // Without the pitch row below, the bar itself takes the full gap that closes the
            // block.
            content.add(progressBar, "newline, skip 3, span 6, growx, gapbottom " + ScaleUtils.scale(hasEditions ? 1 : 20));

            if (hasEditions) {
                JLabel pitchLabel = new JLabel();
                pitchLabel.setText(Resources.getMessage("WelcomeDialog.TrialActive.Premium"));
                pitchLabel.setForeground(Theme.OVERLAY_175);
                pitchLabel.setFont(ButtonFonts.CAPTION);
                content.add(pitchLabel, "newline, skip 3, ay top, span, split, pad " + ScaleUtils.scale(1) + ", gapbottom " + ScaleUtils.scale(20));

                // Naked link-style button that opens the features page, with a small right-angle
                // icon.
                JButton pitchLinkButton = new JButton(new OpenLinkAction(
                        ServerUrls.getInstance().getFeaturesUrl(),
                        Resources.getMessage("WelcomeDialog.TrialActive.FeatureLink"),
                        SwingResources.getIcon(IconName.ANGLE_RIGHT.getCode(), IconSize.X_SMALL, Theme.SURFACE_COLOR)
                ));
                pitchLinkButton.setFocusable(false);
                StyleClassUtils.addStyleClasses(pitchLinkButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
                content.add(pitchLinkButton, "ay top, gapleft " + ScaleUtils.scale(10));
            }           
        }

        content.add(new JLabel(Resources.getMessage("AboutDialog.Text")), "newline, skip 3, span 8, growx, gapbottom " + ScaleUtils.scale(10));
        
        // The download link depends on the running version, formatted with 3 components.
        String ffmpegUrl = "https://vendor.example/dist/" + versionInfo.getVersion().format(3) + "/ffmpeg.tar.bz2";
        JButton ffmpegLinkButton = new JButton("ffmpeg source");
        ffmpegLinkButton.setFocusable(false);
        ffmpegLinkButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        StyleClassUtils.addStyleClasses(ffmpegLinkButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        // Opens the link in the system browser; a bad URI or a failed browse is only logged.
        ffmpegLinkButton.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(new URI(ffmpegUrl));   
            } catch (Exception e1) {
                logger.warn("Could not open parse and open link {}", ffmpegUrl);
            }
        });
        content.add(ffmpegLinkButton, "newline, skip 3, span 8");
    }
}
