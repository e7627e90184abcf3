/*
 * Base for licensing pages with a registration form. It prefills name, email and company size and
 * stores what the user entered. Stored settings take precedence over the current license, which
 * the supplier fetches again on each lookup. Company size comes only from settings.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.ui.DefaultState;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.swing.JComboBox;
import javax.swing.JTextField;

abstract class LicenseFormFields<C extends LicenseDialog<C>> extends DefaultState<C> {

    /**
     * These keys are persisted in settings, so renaming one loses values saved earlier.
     */
    private static final String NAME_KEY = "license.name";
    private static final String EMAIL_KEY = "license.email";
    private static final String COMPANY_SIZE_KEY = "license.copmanySize";

    private final Supplier<License> currentLicense;
    private final DataStore settings;

    LicenseFormFields(String title, String textKey, Supplier<License> currentLicense, DataStore settings) {
        super(title, textKey);

        this.currentLicense = currentLicense;
        this.settings = settings;
    }

    Optional<String> getStoredName() {
        // Once the key exists its value wins even when null, giving an empty Optional with no
        // fallback to the license; getEmail behaves the same.
        if (settings.contains(NAME_KEY)) {
            return Optional.ofNullable(settings.getString(NAME_KEY));
        }
        License l = currentLicense.get();
        if (l != null) {
            return Optional.ofNullable(l.getName());
        }
        return Optional.empty();
    }

    Optional<String> getEmail() {
        if (settings.contains(EMAIL_KEY)) {
            return Optional.ofNullable(settings.getString(EMAIL_KEY));
        }
        License l = currentLicense.get();
        if (l != null) {
            return Optional.ofNullable(l.getEmail());
        }
        return Optional.empty();
    }

    Optional<CompanySize> getCompanySize() {
        if (settings.contains(COMPANY_SIZE_KEY)) {
            // valueOf throws if the stored name matches no CompanySize constant.
            return Optional.of(CompanySize.valueOf(settings.getString(COMPANY_SIZE_KEY)));
        }
        return Optional.empty();
    }

    /**
     * Null fields are skipped, and an absent value leaves a field's current text or selection
     * untouched.
     */
    void fillFields(@Nullable JTextField name, @Nullable JTextField email, @Nullable JComboBox<CompanySize> companySize) {
        if (name != null) getStoredName().ifPresent(name::setText);
        if (email != null) getEmail().ifPresent(email::setText);
        if (companySize != null) getCompanySize().ifPresent(companySize::setSelectedItem);
    }

    void saveFields(@Nullable JTextField name, @Nullable JTextField email, @Nullable JComboBox<CompanySize> companySize) {
        // Only non-empty text is saved, and it is trimmed first. Clearing a field therefore keeps
        // the old value, while "  " is stored as an empty string.
        if (name != null && !Strings.isNullOrEmpty(name.getText())) settings.putString(NAME_KEY, name.getText().trim());
        if (email != null && !Strings.isNullOrEmpty(email.getText())) settings.putString(EMAIL_KEY, email.getText().trim());
        if (companySize != null && companySize.getSelectedItem() != null) settings.putString(COMPANY_SIZE_KEY, ((CompanySize)companySize.getSelectedItem()).name());
    }

}
