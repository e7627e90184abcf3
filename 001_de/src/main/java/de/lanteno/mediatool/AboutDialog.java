/*
 * Builds and fills a modeless About dialog that shows the app name and version, the edition or
 * trial state, build details for non-release branches, a static text and a source-download link.
 * The constructor reads the license once and stores the trial flag, the days left and the total
 * trial days. fillPanel later reads those fields to choose which rows to add and where the
 * 20-pixel bottom gap falls. A left-side button opens a separate configuration-details dialog that
 * gets the same settings, catalog and index objects.
 */
package de.lanteno.mediatool;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mediatool.menu.LinkAction;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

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

public class AboutDialog extends HeaderDialog<Void>
{
	private final DataStore settings;
	private final boolean premiumEdition;
	
	/**
	 * Stays 0 when the trial has already expired, so the progress bar then shows empty.
	 */
	private long daysRemaining = 0;
	
	/**
	 * Length of the whole trial in days, used as the progress bar maximum; 0 when the issue date
	 * is not before the expiry.
	 */
	private long totalTrialDays;
	private boolean trialActive;
	private Logger log = LoggerFactory.getLogger(getClass().getName());
	private SwingApplication product;
	
	/**
	 * All license reading happens here, before fillPanel runs, so fillPanel only sees the stored
	 * trial fields.
	 */
	public AboutDialog(Window owner,
			SwingApplication app,
			DataStore settings, 
			MountPointRegistry catalog, 
			IndexControl resourceFinder, 
			LicenseManager licenseManager,
			AppStore appStore)
	{
		super(owner, 
				Resources.getText("AboutDialog.Title")+" "+app.getAppName(), 
				260, Dialog.ModalityType.MODELESS, 
				ButtonType.OK_BUTTON);
		product = app;
		this.settings = settings;
		premiumEdition = appStore.isFeatureEnabled(Edition.PREMIUM_EDITION);
		// Any exception from the license lookup, including a missing license, leaves the dialog in
		// non-trial mode rather than failing construction.
		try
		{
			License license = licenseManager.getLicense();
			trialActive = license.hasFlag(LicenseType.TRIAL);
			if (trialActive)
			{
				Instant trialRunsTill = license.getExpires();
				Instant issued = license.getIssued();
				Instant now = Instant.now();
				
				// Whole days are rounded up from whole hours: 50 hours left gives 50/24 = 2.08, so
				// 3 days; 23 h 59 min truncates to 23 hours, which still rounds up to 1 day.
				if (trialRunsTill.isAfter(now))
				{
					daysRemaining = (long) Math.ceil((double) Duration.between(now, 
							trialRunsTill).toHours() / 24.0);
				}
				totalTrialDays = 0;
				if (issued.isBefore(trialRunsTill))
				{
					// Uses the same rounding as daysRemaining so both bar values share one unit.
					totalTrialDays = (long) Math.ceil((double) Duration.between(issued, 
							trialRunsTill).toHours() / 24.0);
				}
			}
		}
		catch(Exception e)
		{
			trialActive = false;
			log.error("No active license", e);
		}
		setOkText(Resources.getText("Actions.Close"));
		
		JButton infoButton = new JButton(Resources.getText("AboutDialog.Buttons.ConfigurationDetails"));
		// Each click builds a fresh details dialog, passing this dialog as its owner.
		infoButton.addActionListener(e -> {
			ButtonDialog<?> detailDialog = new SystemInfoDialog(this, 
					this, 
					Resources.getText("AboutDialog.Buttons.ConfigurationDetails"),
					new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.RESIZABLE },
					product,
					settings,
					catalog,
					resourceFinder);
			detailDialog.setOkText(Resources.getText("Actions.Close"));
			detailDialog.showDialog();			
		});
		addComponent(infoButton, ButtonPosition.LEFT);
	}

	@Override protected void fillPanel(JPanel panel)
	{
		// Build timestamp and branch rows appear only for a known build branch that does not start
		// with "release/".
		boolean showEdition  = MediaTool.buildBranch != null && !MediaTool.buildBranch.startsWith("release/");
		boolean mediaToolColumn = Resources.getBoolean("de.lanteno.mediatool.hasEditions");
			
		JLabel nameAndVersion = new JLabel(product.getAppName()+" "+Resources.getText("AboutDialog.Version")+" "+product.createWindow().toFullString()+" ("+MediaTool.buildNumber+")");
		nameAndVersion.setFont(ThemeConstants.FONT_LARGE);
		String layoutDefinition = "skip 3, span 8, growx";
		// The 20-pixel bottom gap goes on whichever row ends the header block; with no edition or
		// trial row, that is the name and version row.
		if (!mediaToolColumn && !trialActive) layoutDefinition = layoutDefinition + ", gapbottom " + DpiScaler.scale(20);
		panel.add(nameAndVersion, layoutDefinition);
		if (mediaToolColumn || trialActive)
		{
			String edition;
			// The trial label takes priority over the premium or standard edition label.
			if (trialActive)
			{
				edition = Resources.getText("Edition.Trial");
			}
			else
			{
				edition = premiumEdition ? Resources.getText("Edition.Premium") : Resources.getText("Edition.Standard");
			}
			JLabel version = new JLabel(edition);
			version.setFont(ThemeConstants.FONT_LARGE);
			version.setForeground(ThemeConstants.ACCENT);
			// When build details follow, the gap moves down to them instead.
			panel.add(version, "newline, skip 3, span 8, growx"+(showEdition ? "" : ", gapbottom "+DpiScaler.scale(20)));
		}
		
		if (showEdition)
		{
			JLabel details = new JLabel("Built on "+ZonedDateTime.ofInstant(Instant.ofEpochMilli(MediaTool.buildTimestamp), ZoneOffset.UTC));
			details.setForeground(ThemeConstants.MID_GRAY);
			panel.add(details, "newline, skip 3, span 8, growx");
			
			// The commit row needs both branch and commit to be non-empty; on release branches
			// this block is skipped entirely.
			if (!MediaTool.buildBranch.isEmpty() && !MediaTool.buildCommit.isEmpty())
			{
				// Shows at most the first 11 characters of the commit id; a 40-character id
				// becomes 11, a shorter one is shown whole.
				JLabel commit = new JLabel("from branch "+MediaTool.buildBranch+" ("+MediaTool.buildCommit.substring(0, Math.min(11, MediaTool.buildCommit.length()))+")");
				commit.setForeground(ThemeConstants.MID_GRAY);
				panel.add(commit, "newline, skip 3, span 8, growx, gapbottom "+DpiScaler.scale(20));
			}
		}
		
		if (trialActive)
		{
			JLabel trialInfo = new JLabel("<html>" +
					Resources.formatText("WelcomeDialog.TrialActive.Text", daysRemaining)+
					"</html>");
			
			panel.add(trialInfo, "newline, skip 3, span 6, growx, gapbottom "+DpiScaler.scale(1));
			
			// The int casts assume the day counts fit in an int; a bar of 30 with value 12 shows
			// 12 of 30 days left.
			JProgressBar bar = new JProgressBar(0, (int) totalTrialDays);
			bar.setValue((int) daysRemaining);
			bar.setStringPainted(false);
			// With the edition column the subline row follows and takes the large gap, so the bar
			// only gets a 1-pixel gap.
			panel.add(bar, "newline, skip 3, span 6, growx, gapbottom "+DpiScaler.scale(mediaToolColumn ? 1 : 20));
			
			if (mediaToolColumn)
			{
				JLabel subline = new JLabel();
				subline.setText(Resources.getText("WelcomeDialog.TrialActive.Premium"));
				subline.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
				subline.setFont(ThemeConstants.FONT_LIGHT_ITALIC);
				panel.add(subline, "newline, skip 3, ay top, span, split, pad "+DpiScaler.scale(1)+", gapbottom "+DpiScaler.scale(20));

				JButton upcomingFeaturesButton = new JButton(new LinkAction(ServiceUrls.getInstance().featuresUrl(), Resources.getText("WelcomeDialog.TrialActive.FeatureLink"), SwingResources.getIcon(
						IconName.ANGLE_RIGHT.onHoverStart(), Size.X_SMALL, ThemeConstants.LIGHT_GRAY)));
				upcomingFeaturesButton.setFocusable(false);
				StyleClasses.addStyleClasses(upcomingFeaturesButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);

				panel.add(upcomingFeaturesButton, "ay top, gapleft " + DpiScaler.scale(10));
			}
		}	
		
		JLabel text = new JLabel(Resources.getText("AboutDialog.Text"));
		panel.add(text, "newline, skip 3, span 8, growx, gapbottom "+DpiScaler.scale(10));
		
		// The archive path contains the first three parts of the version string, so the link
		// follows the running version.
		final String url = "https://downloads.example/dist/"+product.createWindow().toTruncatedString(3)+"/ffmpeg.tar.bz2";
		JButton sourceLink = new JButton("ffmpeg source");
		sourceLink.setFocusable(false);
		sourceLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		StyleClasses.addStyleClasses(sourceLink, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
		sourceLink.addActionListener(e -> {			
			try
			{
				Desktop.getDesktop().browse(new URI(url));
			}
			catch(Exception ex)
			{
				// A bad URI or a desktop that cannot browse is only logged; the click then does
				// nothing visible.
				log.warn("Could not open parse and open link {}", url);
			}
		});
		panel.add(sourceLink, "newline, skip 3, span 8");
	}
}
