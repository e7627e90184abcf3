/*
 * Builds license storage on three subclass hooks that read the key, read the stored bytes and
 * write them. getLicense decrypts the stored bytes with LicenseCipher on the first successful call
 * and caches the result. setLicense takes Base64 text, decrypts it to validate, then writes the
 * decoded bytes and replaces the cache.
 */
package de.lanteno.support.license;

import com.google.common.base.Preconditions;

import java.util.Base64;

public abstract class AbstractLicenseStore implements LicenseStore {
    private License cachedLicense = null;

    protected abstract byte[] readLicenseBytes();
    protected abstract void writeLicenseBytes(byte[] bytes);
    protected abstract byte[] readKey();

    @Override
    public License getLicense() {
        if (cachedLicense == null) {
            byte[] key = readKey();
            Preconditions.checkNotNull(key);

            byte[] licenseBytes = readLicenseBytes();
            if (licenseBytes == null) {
                // When no license is stored, null is returned and nothing is cached, so the key
                // and bytes are read again on the next call.
                return null;
            }

            LicenseCipher cipher = new LicenseCipher(key);
            cachedLicense = cipher.decrypt(licenseBytes);
        }

        return cachedLicense;
    }

    @Override
    public void setLicense(String license) {
        // Parsing first means input that fails to decode or decrypt throws before anything is
        // written or cached.
        License model = parseLicense(license); // validation

        writeLicenseBytes(Base64.getDecoder().decode(license));
        cachedLicense = model;
    }

    @Override
    public License parseLicense(String license) {
        Preconditions.checkNotNull(license);
        byte[] key = readKey();
        Preconditions.checkNotNull(key);

        byte[] licenseBytes = Base64.getDecoder().decode(license);
        LicenseCipher cipher = new LicenseCipher(key);
        License model = cipher.decrypt(licenseBytes);
        return model;
    }

    @Override
    public String encodeLicense(License license) {
        byte[] key = readKey();
        LicenseCipher c = new LicenseCipher(key);
        String enc = Base64.getEncoder().encodeToString(c.encrypt(license));
        return enc;
    }
}
