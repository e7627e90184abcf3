/*
 * Form page of the license dialog where a user types a licensee name and a license key. Both
 * fields share one listener that calls updateActivationState. That method validates the input
 * through validateLicenseInput, shows a coloured status line, stores the usable key in pendingKey
 * and enables OK accordingly. onEnter builds the form once and records the installed license.
 * needsRepaint lays the form into the dialog, and canExit activates pendingKey when the transition
 * target is legacyStepId.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.FeatureAccessChecker;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import java.awt.Color;
import java.security.SignatureException;
import java.util.Date;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTextArea;
import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog page for activating a legacy licensee / license key pair.
 *
 * @see LicenseState#LICENSE_INVALID_FOR_VERSION
 */
class LegacyLicensePage<C extends LicenseDialog<C>> extends LicenseFormFields<C>
{
	static final String NAME = LegacyLicensePage.class.getSimpleName();

	private static final Logger LOG = LoggerFactory.getLogger(LegacyLicensePage.class);

	@Nonnull
	private final LicenseManager licenseStore;
	@Nonnull
	private final Supplier<License> licenseSupplier;
	@Nonnull
	private final String legacyStepId;

	// state
	private boolean built = false;

	// components
	private JLabel headlineLabel;
	private FormComponents form;
	private JXTextField licenseeField;
	private JXTextArea licenseKeyArea;
	private JTextComponent customerField;
	private C dialog;
	/**
	 * Key returned by the last validation; null when the input was empty, unusable or unparsable,
	 * and the value canExit passes to activate.
	 */
	private String pendingKey;
	/**
	 * Installed license and its stored string as of the last onEnter, both null when no license is
	 * installed.
	 */
	@Nullable
	private String currentLicenseString;
	@Nullable
	private License currentLicense;

	/**
	 * The OK key leads to transition, which is also kept as legacyStepId for canExit; the
	 * secondary button leads to successTransition.
	 */
	LegacyLicensePage(@Nonnull LicenseManager licenseStore, @Nonnull DataStore settings,
			@Nonnull Supplier<License> license, @Nonnull String successTransition,
			@Nonnull String transition, @Nonnull String stateName)
	{
		super(NAME, stateName, license, settings);
		this.licenseStore = licenseStore;
		this.licenseSupplier = license;
		this.legacyStepId = transition;
		addTransition(AnalyticsDialog.okKey, transition);
		addTransition(LicenseDialog.secondaryButtonTransition, successTransition);
	}

	/**
	 * Returns the whitespace-stripped key when it parses, belongs to the typed licensee and
	 * evaluates to a usable state, otherwise null, and writes the status text and colour into
	 * customer along the way. An empty licensee or key returns null with the status cleared. For
	 * example, a licensee "A" with a key whose license name is "B" shows the invalid-key message
	 * in orange and returns null.
	 */
	@Nullable
	public static String validateLicenseInput(LicenseManager licenseStore, JTextComponent licensee,
			JTextComponent licenseKey, JTextComponent customer)
	{
		String message = null;
		// Clears any previous status before validating.
		customer.setText(message);
		try
		{
			String username = getTrimmedText(licensee);
			String licenseKeyText = getStrippedText(licenseKey);
			if (username.length() > 0 && licenseKeyText.length() > 0)
			{
				// A parse failure, or any other exception in this block, lands in the catch below
				// and shows the invalid-key message in red.
				License license = licenseStore.parseLicense(licenseKeyText);

				//check username
				if (!license.getName().equals(username))
				{
					message = Resources.getText("LicenseDialog.Messages.InvalidLicenseKey");
					customer.setText(message);
					customer.setForeground(ThemeConstants.ORANGE);
					return null;
				}
				Color color;
				// Each listed state picks a message and a colour; any other state falls to
				// default, which shows the invalid-key message in red.
				LicenseState state = LicenseState.evaluate(license);
				switch (state)
				{
					case TRIAL_EXPIRED:
						message = Resources.formatText("LicenseDialog.MessageContent.Trial.Expired", Date.from(license.getExpires()));
						color = ThemeConstants.ORANGE;
						break;
					case LICENSE_EXPIRED:
						message = Resources.formatText("LicenseDialog.MessageContent.Limited.Expired", Date.from(license.getExpires()));
						color = ThemeConstants.ORANGE;
						break;
					case BETA_NOT_ACCEPTED:
						message = Resources.getText("LicenseDialog.MessageContent.Beta.BetaRequired");
						color = ThemeConstants.ORANGE;
						break;
					case LICENSE_INVALID_FOR_VERSION:
						message = Resources.getText("LicenseDialog.Messages.InvalidForVersion");
						color = ThemeConstants.ORANGE;
						break;
					case LICENSE_ACTIVE_UPDATES_EXPIRED:
						color = ThemeConstants.ORANGE;
						message = Resources.formatText("LicenseDialog.MessageContent.Unlimited.EndOfUpdates", LicenseDates.toDate(license));
						break;
					case LICENSE_AND_UPDATES_ACTIVE:
						color = ThemeConstants.GREEN;
						message = license.hasFlag(LicenseType.TIME_LIMITED)
								? Resources.formatText("LicenseDialog.MessageContent.Limited",
								LicenseDates.toDate(license))
								: Resources.formatText("LicenseDialog.MessageContent.Unlimited",
										LicenseDates.toDate(license));
						break;
					case TRIAL_ACTIVE:
						color = ThemeConstants.GREEN;
						message = Resources.formatText("LicenseDialog.MessageContent.Trial",
								LicenseDates.toDate(license));
						break;
					default:
						message = Resources.getText("LicenseDialog.Messages.InvalidLicenseKey");
						color = ThemeConstants.RED;
						break;
				}

				// For usable states the message gets an edition prefix: "trial" for trial
				// licenses, else premium or standard when the hasEditions resource flag is true. A
				// check mark is prepended, and the return value switches from message text to the
				// key.
				if (state.isUsable())
				{
					//check premium license and append this information to the message
					boolean isPremiumLicense = license.hasFlag(FeatureAccessChecker.toLicenseFeature(Edition.PREMIUM_EDITION));
					if (license.hasFlag(LicenseType.TRIAL))
					{
						message = Resources.getText("Edition.Trial") + ". " + message;
					}
					else if (Resources.getBoolean("de.lanteno.mediatool.hasEditions"))
					{
						message = Resources.getText(isPremiumLicense ? "Edition.Premium" : "Edition.Standard") + ". " + message;
					}
					customer.setText("\u2714 " + message);
					message = licenseKeyText;
				}
				else
				{
					// For an unusable state the message is only displayed, and null is returned so
					// OK stays disabled.
					customer.setText(message);
					message = null;
				}
				customer.setForeground(color);
			}
		}
		catch (Exception ex)
		{
			message = null;
			customer.setText(Resources.getText("LicenseDialog.Messages.InvalidLicenseKey"));
			customer.setForeground(ThemeConstants.RED);
		}

		return message;
	}

	/**
	 * Removes all whitespace, inner line breaks included, so a key pasted across wrapped lines
	 * becomes one token; for example " AB\n CD " gives "ABCD".
	 */
	static String getStrippedText(JTextComponent licenseKey)
	{
		return licenseKey.getText().trim().replaceAll("\\s+", "");
	}

	/**
	 * A null component gives the empty string; otherwise only leading and trailing whitespace is
	 * removed.
	 */
	static String getTrimmedText(JTextComponent username)
	{
		return username != null ? username.getText().trim() : "";
	}

	@Override
	public void onEnter(StateMachine<C> machine, State<C> state)
	{
		// The form is built only on the first entry and reused afterwards, so the same components
		// and their text persist across entries.
		if (!built)
		{
			buildForm();
		}

		currentLicense = licenseSupplier.get();
		if (currentLicense != null)
		{
			currentLicenseString = licenseStore.getLicenseString();
		}
		else
		{
			currentLicenseString = null;
		}

		LicenseDialog d = machine.getComponent();
		d.showNextAndSecondary(Resources.getText("LicenseDialog.Buttons.ActivateLicense"));
		d.showNextButton(Resources.getText("Actions.Cancel"));
		d.hidePreviousButton();
		d.hideSecondaryButtons();
		d.hideSecondaryButton();
		d.clearPrimaryState();

		// Stored for updateActivationState and canExit, which both dereference it, so neither may
		// run before the first onEnter.
		this.dialog = (C) d;
	}

	/**
	 * Adds the headline and form to the freshly prepared content panel on each repaint; the
	 * headline row skips three cells, spans six and has a DPI-scaled gap of 3 below.
	 */
	@Override
	public boolean needsRepaint(StateMachine<C> machine)
	{
		JPanel panel = machine.getComponent().prepareContent();
		String rowSpec = "skip 3, span 6, growx, gapbottom " + DpiScaler.scale(3);
		panel.add(headlineLabel, rowSpec);
		panel.add(form.getContainer(), "newline, span, pushy, ay top");
		return true;
	}

	/**
	 * For any target other than legacyStepId it returns false without activating. For that target
	 * it activates pendingKey, tracks the event and returns false. On a SignatureException it
	 * logs, schedules the error state through invokeLater so the transition runs outside this
	 * call, and returns true.
	 */
	@Override
	public boolean canExit(StateMachine<C> machine, State<C> state)
	{
		if (!state.getName().equals(legacyStepId))
		{
			return false;
		}
		try
		{
			licenseStore.activate(pendingKey);
			dialog.trackEvent("Legacy License Activation", "Welcome Dialog", "Kyno activated with valid legacy license");
			return false;
		}
		catch (SignatureException ex)
		{
			LOG.warn("Could not import corrupt license key");
			SwingUtilities.invokeLater(() -> machine.transitionTo(LicenseErrorState.simpleName));
			return true;
		}
	}

	private void buildForm()
	{
		headlineLabel = new JLabel(Resources.getText("LicenseDialog.LegacyKeyForm.Headline"));
		headlineLabel.setFont(ThemeConstants.FONT_LARGE);

		// One listener instance serves both documents, so edits in either field lead to the same
		// updateActivationState call.
		DebouncedKeyUpdate keyUpdate = new DebouncedKeyUpdate(this, 300);
		licenseeField = new JXTextField();
		licenseeField.setPrompt(Resources.getText("LicenseDialog.LegacyKeyForm.Licensee.Placeholder"));
		licenseeField.setName("name");
		licenseeField.getDocument().addDocumentListener(keyUpdate);

		licenseKeyArea = new JXTextArea();
		licenseKeyArea.setPrompt(Resources.getText("LicenseDialog.LegacyKeyForm.LicenseKey.Placeholder"));
		// Seven wrapped rows that break anywhere, not only at word boundaries.
		licenseKeyArea.setRows(7);
		licenseKeyArea.setLineWrap(true);
		licenseKeyArea.setWrapStyleWord(false);
		licenseKeyArea.getDocument().addDocumentListener(keyUpdate);

		customerField = TextComponents.newTextArea();

		form = new FormBuilder()
				.withLayout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
				.withResources(Resources.getFactory())
				.addRow("LicenseDialog.LegacyKeyForm.Licensee", licenseeField, WidthSize.L)
				.addRow("LicenseDialog.LegacyKeyForm.LicenseKey", licenseKeyArea, WidthSize.L)
				// unlabeled row for the validation message
				.addRow((String) null, (JComponent) customerField, WidthSize.FULL)
				.build();

		built = true;
	}

	/**
	 * OK is enabled only when validation returned a key and differentFromCurrentKey holds.
	 * differentFromCurrentKey is always true when no license is installed. Otherwise it is false
	 * only when the stripped status text equals the stored license string and the trimmed key text
	 * equals the installed license name.
	 */
	final void updateActivationState()
	{
		pendingKey = validateLicenseInput(licenseStore, licenseeField, licenseKeyArea, customerField);
		String key = getTrimmedText(licenseKeyArea);

		String user = getStrippedText(customerField);
		boolean differentFromCurrentKey = currentLicense == null
				|| !((user.equals(currentLicenseString) && key.equals(currentLicense.getName())));
		dialog.setOkEnabled(pendingKey != null && differentFromCurrentKey);
	}
}
