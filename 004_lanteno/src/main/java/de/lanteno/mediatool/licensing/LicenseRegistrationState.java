/*
 * Shared base for registration form states that keeps the user's name, email, company size and
 * referrer answers in a DataStore between visits. populateFields fills the given fields from
 * stored values, falling back to the current license for name and email. saveFields writes
 * non-empty values back. Every field argument may be null, and the referrer pair is read and
 * written only when both its list and its free-text field are passed.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.ui.State;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.swing.JComboBox;
import javax.swing.JTextField;

abstract class LicenseRegistrationState<C extends LicenseDialog<C>> extends State<C> {

    /**
     * These keys address values already stored in settings, so renaming one makes earlier saved
     * answers unreachable.
     */
    private static final String nameKey = "license.name";
    private static final String emailKey = "license.email";
    private static final String companySizeKey = "license.copmanySize";
    private static final String referrerKey = "license.referrer";
    private static final String referrerOtherKey = "license.referrerOther";
    /**
     * Consulted only when settings lack a name or email; it may return null, which is checked.
     */
    private final Supplier<License> licenseSupplier;
    private final DataStore settings;

    LicenseRegistrationState(String name, String title, Supplier<License> licenseSupplier, DataStore settings) {
        super(name, title);
        this.licenseSupplier = licenseSupplier;
        this.settings = settings;
    }

    /**
     * A stored key wins even if its value is null, which then yields empty without consulting the
     * license.
     */
    Optional<String> getName2() {
        if (settings.contains(nameKey)) {
            return Optional.ofNullable(settings.getString(nameKey));
        } else {
            License licenseState = licenseSupplier.get();
            if (licenseState != null) {
                return Optional.ofNullable(licenseState.getName());
            }
        }

        return Optional.empty();
    }

    Optional<String> getEmail() {
        if (settings.contains(emailKey)) {
            return Optional.ofNullable(settings.getString(emailKey));
        } else {
            License licenseState = licenseSupplier.get();
            if (licenseState != null) {
                return Optional.ofNullable(licenseState.getEmail());
            }
        }

        return Optional.empty();
    }

    /**
     * Stored as the enum constant's name; valueOf throws IllegalArgumentException if the stored
     * text matches no constant.
     */
    Optional<CompanySize> getCompanySize() {
        if (settings.contains(companySizeKey)) {
            return Optional.of(CompanySize.valueOf(settings.getString(companySizeKey)));
        }

        return Optional.empty();
    }

    Optional<ReferrerOption> getReferrer() {
        if (settings.contains(referrerKey)) {
            return Optional.of(ReferrerOption.valueOf(settings.getString(referrerKey)));
        }

        return Optional.empty();
    }

    Optional<String> getReferrerOther() {
        if (settings.contains(referrerOtherKey)) {
            return Optional.ofNullable(settings.getString(referrerOtherKey));
        }

        return Optional.empty();
    }

    void populateFields(@Nullable JTextField nameField, @Nullable JTextField emailField, @Nullable JComboBox<CompanySize> companySizeList, @Nullable JComboBox<ReferrerOption> referrerList, @Nullable JTextField referrerOther) {
        if (nameField != null) {
            getName2().ifPresent(nameField::setText);
        }
        if (emailField != null) {
            getEmail().ifPresent(emailField::setText);
        }

        if (companySizeList != null) {
            getCompanySize().ifPresent(companySizeList::setSelectedItem);
        }

        if (referrerList != null) {
            final Optional<ReferrerOption> referrer = getReferrer();

            // The referrer list is set only when a free-text field is given, matching saveFields,
            // which stores the referrer only under the same condition.
            if (referrer.isPresent() && referrerOther != null) {
                referrerList.setSelectedItem(referrer.get());
                getReferrerOther().ifPresent(referrerOther::setText);
            }
        }
    }

    void saveFields(@Nullable JTextField nameField, @Nullable JTextField emailField, @Nullable JComboBox<CompanySize> companySizeList, @Nullable JComboBox<ReferrerOption> referrerList, @Nullable JTextField referrerOther) {
        // An empty field is skipped and keeps any earlier stored value. Text made only of spaces
        // passes the check and is stored as an empty string after trim.
        if (nameField != null && !Strings.isNullOrEmpty(nameField.getText())) {
            settings.putString(nameKey, nameField.getText().trim());
        }
        if (emailField != null && !Strings.isNullOrEmpty(emailField.getText())) {
            settings.putString(emailKey, emailField.getText().trim());
        }

        if (companySizeList != null && companySizeList.getSelectedItem() != null) {
            settings.putString(companySizeKey, ((CompanySize) companySizeList.getSelectedItem()).name());
        }

        if (referrerList != null && referrerOther != null && referrerList.getSelectedItem() != null) {
            final ReferrerOption referrerOption = (ReferrerOption) referrerList.getSelectedItem();
            settings.putString(referrerKey, referrerOption.name());

            // The free-text answer is kept only for OTHER with some text; any other choice removes
            // it, so a stale answer is not restored later.
            if (referrerOption == ReferrerOption.OTHER && !Strings.isNullOrEmpty(referrerOther.getText())) {
                settings.putString(referrerOtherKey, referrerOther.getText().trim());
            } else {
                settings.remove(referrerOtherKey);
            }
        }
    }


}
