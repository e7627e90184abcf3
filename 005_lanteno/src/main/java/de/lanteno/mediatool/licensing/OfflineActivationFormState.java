/*
 * Implements a dialog state where the user types a licensee and a license key and can activate the
 * license offline. On first entry the labels, fields and form layout are built once. One debounced
 * listener attached to both input documents calls updateActivationState after typing pauses. That
 * call validates the input through validateLicenseInput, writes the outcome into the result
 * component and stores the accepted key in pendingLicenseKey. When the dialog then fires the
 * transition named by formName, tryLegacyImport imports that stored key.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.license.License;
import de.lanteno.app.license.LicenseService;
import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.mediatool.FormOptions;
import de.lanteno.mediatool.LicenseType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.Edition;
import de.lanteno.mediatool.services.FeatureChecker;
import de.lanteno.state.StateContext;
import de.lanteno.state.Transition;
import de.lanteno.swing.ActionBar;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.Spacing;
import de.lanteno.swing.Theme;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.forms.FormBuilder;
import de.lanteno.swing.forms.FormLayout;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.text.TextComponents;

import java.awt.Color;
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
 * Form state for activating a license offline by entering licensee and license key.
 */
class OfflineActivationFormState<C extends LicenseDialog3<C>> extends FormState<C> {

	static final String simpleName = OfflineActivationFormState.class.getSimpleName();
	private static final Logger log = LoggerFactory.getLogger(OfflineActivationFormState.class);
	private final @Nonnull LicenseService licenseManager;
	private final @Nonnull Supplier<License> licenseSupplier;
	private final @Nonnull String formName;
	private boolean initialized = false;

	private JLabel headlineLabel;
	private JLabel textLabel;
	private FormLayout formLayout;
	private ActionBar actionBar;
	private JXTextField licenseeField;
	private JXTextArea licenseKeyArea;
	private JTextComponent emailField;
	private C context;
	
	/**
	 * Holds the key accepted by the last validation, or null when that validation failed;
	 * tryLegacyImport imports this value.
	 */
	private String pendingLicenseKey;
	/**
	 * Captured in onEnter only when a license already exists, so updateActivationState can tell
	 * whether the input differs from it.
	 */
	@Nullable private String previousEmail;
	@Nullable private License currentLicense;

	OfflineActivationFormState(final @Nonnull LicenseService licenseManager,
			@Nonnull PreferenceStore preferenceStore,
			@Nonnull Supplier<License> licenseSupplier, 
			@Nonnull String headline, 
			@Nonnull String formName,
			@Nonnull String title) {
		
		super(simpleName, title, licenseSupplier, preferenceStore);
		this.licenseManager = licenseManager;
		this.licenseSupplier = licenseSupplier;
		this.formName = formName;
		// The primary option is set to formName, and tryLegacyImport reacts only to a transition
		// with that same name.
		setOption(FormOptions.PRIMARY, formName);
		setOption(LicenseDialog3.HEADLINE, headline);
	}
	/**
	 * Validates a licensee and key and shows the result of the validation
	 * by setting the text and color of the result field
	 * 
	 * @param licenseManager
	 * @param nameField
	 * @param keyField
	 * @param resultField
	 * @return The key if it was valid, null if it was not
	 */
	public static @Nullable String validateLicenseInput(
			@Nonnull LicenseService licenseManager, 
			@Nonnull JTextComponent nameField,
			@Nonnull JTextComponent keyField,
			@Nonnull JTextComponent resultField) {
		
		String key = null;
		// The result is cleared first, so an empty licensee or key leaves no stale message and the
		// method returns null.
		resultField.setText(null);
		try {
			String name = getTrimmedText(nameField);
			// The key is compacted by removing all whitespace, so "AB CD\nEF" becomes "ABCDEF"
			// before it is decoded and later returned.
			String keyString = getCompactText(keyField);
			if (name.length() > 0 && keyString.length() > 0) {
				License license = licenseManager.licenseFromKey(keyString);
				// The decoded licensee must equal the trimmed name exactly, case included;
				// otherwise the key is rejected in red and null is returned.
				if (!license.getLicensee().equals(name)) {
					resultField.setText(Resources.getText("LicenseDialog.Messages.InvalidLicenseKey"));
					resultField.setForeground(Theme.RED);
				} else {
					LicenseStatus status = LicenseStatus.fromLicense(license);
					String message;
					Color c;
					// The status chooses both the message and its color; any status not listed
					// here falls to the invalid-key message.
					switch (status) {
						case LICENSE_EXPIRED:
						case SUBSCRIPTION_ACTIVATION_EXPIRED:
							message = Resources.formatText("LicenseDialog.MessageContent.Limited.Expired", Date.from(license.getExpiresAt()));
							c = Theme.RED;
							break;
						case TRIAL_EXPIRED:
							message = Resources.formatText("LicenseDialog.MessageContent.Trial.Expired", Date.from(license.getExpiresAt()));
							c = Theme.RED;
							break;
						case LICENSE_INVALID_FOR_VERSION:
							message = Resources.getText("LicenseDialog.Messages.InvalidForVersion");
							c = Theme.RED;
							break;
						case LICENSE_ACTIVE_UPDATES_EXPIRED:
							c = Theme.RED;
							message = Resources.formatText(
									"LicenseDialog.MessageContent.Unlimited.EndOfUpdates",
									LicenseDates.licenseToDate(license));
							break;
						case LICENSE_AND_UPDATES_ACTIVE:
							c = Theme.GREEN;
							if (license.hasLicenseType(LicenseType.TIME_LIMITED)) {
								message = Resources.formatText("LicenseDialog.MessageContent.Limited", LicenseDates.licenseToDate(license));
							} else {
								message = Resources.formatText("LicenseDialog.MessageContent.Unlimited", LicenseDates.licenseToDate(license));
							}
							break;
						case TRIAL_ACTIVE:
							c = Theme.GREEN;
							message = Resources.formatText("LicenseDialog.MessageContent.Trial", LicenseDates.licenseToDate(license));
							break;
						default:
							message = Resources.getText("LicenseDialog.Messages.InvalidLicenseKey");
							c = Theme.INVALID;
					}
					// Only a valid status returns the key, with a check mark added. Trial licenses
					// get the trial edition label prefixed. Otherwise, when editions are enabled,
					// the Jellyfish bundle takes precedence over Premium and any other license is
					// labelled Standard.
					if (status.isValid()) {
						boolean premium = license.hasBundle(FeatureChecker.licenseKeyOf(Edition.PREMIUM_EDITION));
						boolean jellyfish = license.hasBundle(FeatureChecker.licenseKeyOf(Edition.JELLYFISH_EDITION));
						if (license.hasLicenseType(LicenseType.TRIAL)) {
							message = Resources.getText("Edition.Trial") + ". " + message;
						} else if (Resources.getBoolean("de.lanteno.mediatool.hasEditions"))
						message = Resources.getText(jellyfish ? "Edition.Jellyfish" : premium ? "Edition.Premium" : "Edition.Standard") + ". " + message;
						resultField.setText("✔ " + message);
						key = keyString;
					} else {
						resultField.setText(message);						
					}
					resultField.setForeground(c);
				}
				
			}
		} catch (Exception e) {
			// Any exception, for example a key that cannot be decoded, shows the invalid-key
			// message and returns null.
			resultField.setText(Resources.getText("LicenseDialog.Messages.InvalidLicenseKey"));
			resultField.setForeground(Theme.INVALID);
		}
		return key;
	}

	static String getCompactText(JTextComponent textComponent) {
		return textComponent.getText().trim().replaceAll("\\s+", "");
	}

	static String getTrimmedText(JTextComponent textComponent) {
		// A null component yields an empty string, which validateLicenseInput treats as missing
		// input.
		return textComponent != null ? textComponent.getText().trim() : "";
	}
	
	@Override
	public void onEnter(StateContext<C> context,	Transition<C> transition) {
		LicenseDialog3<C> licenseDialog = context.getController();
		this.context = (C) licenseDialog;
		// Components are created only once, so fields and listeners are reused when the state is
		// entered again.
		if (!initialized) {
			createComponents(context);
		}
		currentLicense = licenseSupplier.get();
		if (currentLicense != null) {
			previousEmail = licenseManager.getLastEmail();
		}
		else {
			previousEmail = null;
		}

		licenseDialog.setPrimaryButtonText(Resources.getText("LicenseDialog.Buttons.Activate"));
		licenseDialog.setCancelButtonText(Resources.getText("Actions.Cancel"));
		
		licenseDialog.enableFields();
		licenseDialog.showForm();
		licenseDialog.focusFirstField();
		// The result is cleared last, so each entry starts without a message from an earlier
		// visit.
		licenseDialog.clearResult();
	}

	@Override
	public boolean layoutPanel(StateContext<C> context) {
				LicenseDialog3<C> licenseDialog = context.getController();
				
		JPanel formPanel = licenseDialog.getFormPanel();
		// Headline, text, form and action bar are added as consecutive rows; the headline and text
		// skip the first three columns.
		formPanel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog3.GAP_LARGE);
		formPanel.add(textLabel, "newline, skip 3, span 6, gapbottom " + LicenseDialog3.GAP_SMALL);
		formPanel.add(formLayout.getPanel(), "newline, span, pushy, ay top");
		formPanel.add(actionBar, "newline, skip 3, span, gaptop 0, gapbottom 0");
		return true;
	}

	@Override
	public boolean tryLegacyImport(StateContext<C> context,
			Transition<C> transition) {
		// The import happens only on the transition named by formName. On success it records an
		// event and returns false; if the import throws, it returns true.
		if (transition.getName().equals(formName)) {
			try {
				licenseManager.importLicense(pendingLicenseKey );
				this.context.trackEvent("Legacy License Activation", "Welcome Dialog", "Kyno activated with valid legacy license");
				return false;
			}
			catch (Exception e) {
				log.warn("Could not import corrupt license key");
			    // The move to the error state is posted with invokeLater rather than made inside
			    // the running transition.
			    SwingUtilities.invokeLater( () -> context.transitionTo(LicenseErrorState.stateName));
				return true;
			}
		}
		return false;
	}
	
	private void createComponents(StateContext<C> context) {
		headlineLabel = new JLabel(Resources.getText("LicenseDialog.OfflineActivationFormState.Headline"));

		headlineLabel.setFont(ButtonFonts.HEADLINE);
		textLabel = new JLabel(UI.wrapHtml(Resources.getText("LicenseDialog.OfflineActivationFormState.Text"), Spacing.padding(6)));

		actionBar = context.getController().getActionBar();

		// One listener instance is shared by both fields, so an edit in either one schedules
		// updateActivationState after a 300 ms delay.
		DebouncedChangeListener debouncedListener = new DebouncedChangeListener(this, 300);
		
		licenseeField = new JXTextField();
		licenseeField.setPrompt(Resources.getText("LicenseDialog.OfflineActivationFormState.Licensee.Placeholder"));
		licenseeField.setName("name");
		licenseeField.getDocument().addDocumentListener(debouncedListener);
		
		licenseKeyArea = new JXTextArea();
		licenseKeyArea.setPrompt( Resources.getText("LicenseDialog.OfflineActivationFormState.LicenseKey.Placeholder") );
		licenseKeyArea.setRows(4);
		licenseKeyArea.setLineWrap(true);
		licenseKeyArea.setWrapStyleWord(false);
		licenseKeyArea.getDocument().addDocumentListener(debouncedListener);
		
		emailField = TextComponents.createTextArea();
		
		// The email component is added under a null label key and also serves as the result field
		// that validation writes to.
		formLayout = new FormBuilder() //
				.withLayout(LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS) //
				.withBundle(Resources.getFactory()) //
				.addRow("LicenseDialog.OfflineActivationFormState.Licensee", licenseeField, ColumnWidth.L) //
				.addRow("LicenseDialog.OfflineActivationFormState.LicenseKey", licenseKeyArea, ColumnWidth.FULL) //
				.addRow((String) null, (JComponent) emailField, ColumnWidth.FULL) //
				.build();
		
		initialized = true;
	}
	
	/**
	 * Checks the license input for validity and updates the email field.
	 */
	final void updateActivationState() {
		// The text components are passed in the order name, key and result.
		pendingLicenseKey = validateLicenseInput(licenseManager, licenseeField, licenseKeyArea, emailField); //returns null when invalid
		String licenseeText = getTrimmedText(licenseKeyArea);
		String lastEmailWithoutWhitespace = getCompactText(emailField);
		// Activation is enabled only when validation accepted a key and the input does not
		// reproduce the existing license together with the stored email.
		boolean noDiffToExistingLicense = currentLicense != null && lastEmailWithoutWhitespace.equals(previousEmail) && licenseeText.equals(currentLicense.getLicensee()); 
		context.setActivateEnabled(pendingLicenseKey != null && !noDiffToExistingLicense );
	}

}
