/*
 * First page of the trial signup: name, email, company size, a referrer with an optional free-text
 * entry, and newsletter and EULA checkboxes. The Swing components and validators are created once,
 * on the first enter, and reused after that. buildPanel adds them to the dialog and restores saved
 * field values. validate checks the fields when leaving for TrialSignupState2, stops at the first
 * problem and saves the values only when all checks pass. The getters hand the trimmed input to
 * the next page, and returning from that page shows the validation errors carried in its response.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Trigger;
import de.lanteno.state.StateContext;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.SwingResources;
import de.lanteno.mediatool.ui.EmailValidator;
import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.mediatool.validation.ValidationBuilder;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.swing.form.BuiltForm;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponent;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.base.Pair;
import de.lanteno.state.State;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.function.Supplier;

import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTextField;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;

public class TrialSignupState
        extends BaseFormState<WelcomeDialog>
{

    static final String NAME = TrialSignupState.class.getSimpleName();

    /**
     * When set, it becomes the target of the secondary-button transition and turns the cancel
     * action into a Back button labelled Cancel.
     */
    @Nullable
    private final String prefilledSerial;

    // UI things

    private boolean formBuilt = false;

    private JTextField nameField;
    private FieldValidator nameValidator;
    private JTextField emailField;
    private FieldValidator emailValidator;
    private JComboBox<CompanySize> companySizeBox;
    private JComboBox<ReferrerOption> referrerBox;
    private FieldValidator companySizeValidator;
    private JCheckBox eulaCheckBox;
    private FieldValidator eulaValidator;
    private JCheckBox newsletterCheckBox;
    private BuiltForm formLayout;
    private JLabel headlineLabel;
    private ValidationPanel bindings;

    private JTextField otherReferrerField;

    TrialSignupState(Supplier<License> licenseSupplier,
                     DataStore prefs,
                     @Nullable String prefilledSerial)
    {
        super(NAME, "Welcome Dialog - Trial Signup", licenseSupplier, prefs);
        this.prefilledSerial = prefilledSerial;
        // register transitions to next form
        // the button text are replaced in the onEnter only
        addTransition(Trigger.NEXT, TrialSignupState2.NAME);
        // The secondary button is wired only when a prefilled serial is given.
        if (prefilledSerial != null)
        {
            addTransition(LicenseDialog.secondaryButtonTransition, prefilledSerial);
        }
    }

    @Override
    public void enter(StateContext<WelcomeDialog> context, State<WelcomeDialog> previousState)
    {
        WelcomeDialog dialog = context.getDialog();
        if (!this.formBuilt)
        {
            this.buildForm(context);
        }

        // The busy state is cleared on every entry, including a return from the second page.
        dialog.setBusy(false);
        dialog.setNextButtonText(Resources.getString("WelcomeDialog.Buttons.ActivateTrial"));
        if (prefilledSerial != null)
        {
            dialog.setBackButtonText(Resources.getString("Actions.Cancel"));
            dialog.showBackButton();
        }
        else
        {
            dialog.setCancelButtonText(Resources.getString("Actions.Cancel"));
            dialog.showCancelButton();
        }
        dialog.hideLeftButton();
        dialog.refreshButtons();
        if (previousState instanceof TrialSignupState2)
        {
            // Returning from the second page shows the field errors carried in its response.
            this.showValidationErrors(((TrialSignupState2) previousState).getResponse());
        }
    }

    @Override
    public boolean buildPanel(StateContext<WelcomeDialog> context)
    {
        JPanel panel = context.getDialog().getContentPanel();

        // Relies on enter having run buildForm; before that, headlineLabel, formLayout and
        // bindings are null.
        panel.add(headlineLabel, "skip 3, span 6, growx, gapbottom " + LicenseDialog.largeGap);
        panel.add(formLayout.getPanel(), "newline, span");

        panel.add(bindings, "newline, skip 3, span 6, growx, pushy, ay top, gaptop " + DpiScaler.scale(10));

        // Restores the values kept by saveFieldValues, so a rebuilt panel shows the earlier input.
        loadFieldValues(nameField, emailField, companySizeBox, referrerBox, otherReferrerField);

        return true;
    }

    /**
     * Values are trimmed, so whitespace-only input reads as empty.
     */
    String getName3()
    {
        return this.nameField.getText().trim();
    }

    String getEmail3()
    {
        return this.emailField.getText().trim();
    }

    boolean isNewsletterSelected()
    {
        return this.newsletterCheckBox.isSelected();
    }

    boolean isEulaAccepted()
    {
        return this.eulaCheckBox.isSelected();
    }

    CompanySize getCompanySize2()
    {
        // Null while the empty placeholder entry at index 0 is selected.
        return (CompanySize) this.companySizeBox.getSelectedItem();
    }

    String getReferrer2()
    {
        ReferrerOption selectedItem = (ReferrerOption) this.referrerBox.getSelectedItem();
        if (selectedItem == null)
        {
            // No selection yields null.
            return null;
        }
        else if (selectedItem == ReferrerOption.OTHER)
        {
            // For OTHER, the free-text entry is returned, which may be empty.
            return otherReferrerField.getText().trim();
        }
        else
        {
            // Otherwise the option's own label is returned, not the localized text the combo box
            // shows.
            return selectedItem.getLabel();
        }
    }

    /**
     * Validate the form data.
     *
     * @param context context instance
     * @param previous previous state
     * @return true when the form is invalid
     */
    @Override
    public boolean validate(StateContext<WelcomeDialog> context, State<WelcomeDialog> previous)
    {
        // Checks run only when the given state is TrialSignupState2; for any other state it
        // returns false without touching the fields.
        if (!previous.getStateName().equals(TrialSignupState2.NAME))
        {
            return false;
        }
        // reset validation errors
        this.validationFields.forEach(FieldValidator::reset);

        String name = getName3();
        String email = getEmail3();

        // Over-long input is cut and written back, so the field shows what will be sent: a
        // 75-character name keeps its first 60, and an email keeps at most 100.
        if (name.length() > 60)
        {
            name = name.substring(0, 60);
            this.nameField.setText(name);
        }
        if (email.length() > 100)
        {
            email = email.substring(0, 100);
            this.emailField.setText(email);
        }

        // Checks run in the order name, email presence, email format, company size, EULA; the
        // first failure shows its message, focuses that field and returns true.
        if (Strings.isNullOrEmpty(name))
        {
            nameValidator.showError(Resources.getString("WelcomeDialog.TrialSignup.Name.NotEmpty"));
            nameField.requestFocusInWindow();
            return true;
        }

        if (Strings.isNullOrEmpty(email))
        {
            emailValidator.showError(Resources.getString("WelcomeDialog.TrialSignup.Email.NotEmpty"));
            emailField.requestFocusInWindow();
            return true;
        }

        if (!EmailValidator.isValid(email))
        {
            // A malformed address is reported as a hint rather than an error.
            emailValidator.showHint(Resources.getString("WelcomeDialog.TrialSignup.Email.Valid"));
            emailField.requestFocusInWindow();
            return true;
        }

        if (companySizeBox.getSelectedItem() == null)
        {
            companySizeValidator.showError(Resources.getString("WelcomeDialog.TrialSignup.CompanySize.Select"));
            companySizeBox.requestFocusInWindow();
            return true;
        }

        if (!eulaCheckBox.isSelected())
        {
            eulaValidator.showError(Resources.getString("WelcomeDialog.TrialSignup.Eula.Agree"));
            eulaCheckBox.requestFocusInWindow();
            return true;
        }

        // Values are stored only when every check passes.
        saveFieldValues(nameField, emailField, companySizeBox, referrerBox, otherReferrerField);

        return false;
    }

    /**
     * Build the form
     *
     * @param context context instance
     */
    private void buildForm(StateContext<WelcomeDialog> context)
    {
        ValidationBuilder validationBuilder = new ValidationBuilder();

        headlineLabel = new JLabel(Resources.getString("WelcomeDialog.TrialSignup." + "Headline"));
        headlineLabel.setFont(ThemeConstants.HEADLINE_FONT);

        this.nameField = new JTextField();
        this.nameField.setName("name");
        this.emailField = new JTextField();
        this.emailField.setName("email");

        // company size

        ArrayList<CompanySize> t = Lists.newArrayList(CompanySize.values());
        // A null entry at index 0 stands for no selection; it renders as an empty string with the
        // placeholder and fails the company-size check.
        t.add(0, null);
        this.companySizeBox = new JComboBox<>(new SelectableListModel<>(t));
        this.companySizeBox.setName("companySize");
        // show the company size translations
        ComboBoxSupport.setLabelProvider(this.companySizeBox,
                (CompanySize cs) -> cs == null ? "" : Resources.getString("CompanySize." + cs.name()));
        ComboBoxSupport.setPlaceholder(this.companySizeBox, SwingResources.getString("ComboBox.placeholder"));

        // referrers

        ArrayList<ReferrerOption> r = Lists.newArrayList(ReferrerOption.values());
        r.add(0, null);
        this.referrerBox = new JComboBox<>(new SelectableListModel<>(r));
        this.referrerBox.setName("referrer");
        // The list is tall enough to show every entry, including the null one, with three spare
        // rows.
        this.referrerBox.setMaximumRowCount(r.size() + 3);
        // show the referrer option labels
        ComboBoxSupport.setLabelProvider(this.referrerBox, (ReferrerOption option) -> {
            if (option == null)
            {
                return "";
            }
            else if (option.isLocalize())
            {
                return Resources.getString("WelcomeDialog.TrialSignup.Referrer.Option." + option.name());
            }
            else
            {
                return option.getLabel();
            }
        });
        ComboBoxSupport.setPlaceholder(this.referrerBox, SwingResources.getString("ComboBox.placeholder"));
        // Separators are drawn for options flagged isSeparate; the null entry never gets one.
        ComboBoxSupport.setSeparatorPredicate(this.referrerBox, (option, index) -> option != null && option.isSeparate());

        this.otherReferrerField = new JXTextField(Resources.getString("WelcomeDialog.TrialSignup.Referrer.Other.Placeholder"));
        this.otherReferrerField.setName("other");
        // Hidden until OTHER is chosen in the referrer box.
        this.otherReferrerField.setVisible(false);
        this.referrerBox.addActionListener((ActionEvent e) -> {
            if (this.referrerBox.getSelectedItem() == ReferrerOption.OTHER)
            {
                this.otherReferrerField.setVisible(true);
                this.otherReferrerField.requestFocusInWindow();
            }
            else
            {
                this.otherReferrerField.setVisible(false);
            }
            // formLayout is assigned later in this method; the listener reads it only when the
            // selection changes.
            formLayout.getPanel().repaint();
        });

        // The EULA panel and its checkbox come from the dialog; the panel is appended below the
        // form fields.
        Pair<JPanel, JCheckBox> pair = context.getDialog().createEulaPanel();
        JPanel additionalPanel = pair.a;
        this.eulaCheckBox = pair.b;
        this.newsletterCheckBox = new JCheckBox(Resources.getString("WelcomeDialog.TrialSignup.SignupNewsletter"));
        this.newsletterCheckBox.setName("subscribeNewsletter");

        // build the form panel
        this.formLayout = new FormBuilder()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .bundle(Resources.getBundle())
                .field("WelcomeDialog.TrialSignup.Name", this.nameField, FieldAlignment.L)
                .field("WelcomeDialog.TrialSignup.Email", this.emailField, FieldAlignment.L)
                .field("WelcomeDialog.TrialSignup.CompanySize", this.companySizeBox, FieldAlignment.S)
                .fieldPair("WelcomeDialog.TrialSignup.Referrer", () -> this.referrerBox, () -> this.otherReferrerField, FieldAlignment.FULL)
                .checkBoxes(this.newsletterCheckBox)
                .panel(additionalPanel)
                .build();

        // Each validator is paired with the label the form created for its field, found by the
        // names set above; a name with no match yields a null label.
        this.nameValidator = new FieldValidator(this.nameField,
                this.formLayout.findComponent("name").map(FormComponent::getLabel).orElse(null));
        this.emailValidator = new FieldValidator(this.emailField,
                this.formLayout.findComponent("email").map(FormComponent::getLabel).orElse(null));
        this.companySizeValidator = new FieldValidator(this.companySizeBox,
                this.formLayout.findComponent("companySize").map(FormComponent::getLabel).orElse(null));
        // The EULA checkbox has no form label, so its validator gets none.
        this.eulaValidator = new FieldValidator(this.eulaCheckBox, null);
        // store all field validators
        this.validationFields.addAll(
                this.nameValidator,
                this.emailValidator,
                this.companySizeValidator,
                this.eulaValidator,
                this.errorField);

        // The validation panel shows every registered validator, including errorField, with a busy
        // flag that starts false.
        this.bindings = validationBuilder.create()
                .withBusyState(new SimpleBooleanProperty(false))
                .withValidators(this.validationFields)
                .build();

        // Set only after every component and validator exists; until then, enter calls buildForm
        // again.
        this.formBuilt = true;
    }
}
