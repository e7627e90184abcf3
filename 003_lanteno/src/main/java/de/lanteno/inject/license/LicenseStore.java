/*
 * Implements license retrieval over storage supplied by subclasses. Stored bytes are preferred
 * while their decoded license has not expired; otherwise fetchBytes supplies them. The decoded
 * license is kept in one cached field shared by getLicense, install, update and remove. Every
 * decode goes through createDecoder().decode, so the signature is verified each time.
 */
package de.lanteno.inject.license;

import com.google.common.base.Preconditions;

import java.security.SignatureException;
import java.time.Instant;
import java.util.Base64;

/**
 * Implements license logic.
 */
public abstract class LicenseStore implements LicenseStorage {

    private License cachedLicense = null;

    protected abstract LicenseDecoder createDecoder();

    protected abstract byte[] fetchBytes();

    /**
     * @return Encoded bytes that are checked first, or null if not existing.
     */
    protected abstract byte[] loadStoredBytes();

    protected abstract void storeBytes(byte[] bytes);

    protected abstract void storeUpdatedBytes(byte[] bytes);

    protected abstract void clearStored();

    protected abstract void clearCache();

    /**
     * @return License if available. Stored bytes are only used while not expired.
     */
    @Override
    public License getLicense() {
        // Once cached, a license is returned without rechecking expiry; fetched bytes are decoded
        // and cached without any expiry check.
        if (this.cachedLicense == null) {
            byte[] storedBytes = loadStoredBytes();
            if (storedBytes != null) {
                this.cachedLicense = this.createDecoder().decode(storedBytes);
                if (this.cachedLicense.getExpires().isAfter(Instant.now())) {
                    return this.cachedLicense;
                } else {
                    this.cachedLicense = null;
                    // An expired stored license empties the cache before falling back to
                    // fetchBytes.
                    clearCache();
                }
            }
            byte[] fetched = fetchBytes();
            if (fetched == null) {
                return null;
            }
            this.cachedLicense = this.createDecoder().decode(fetched);
        }
        return this.cachedLicense;
    }

    @Override
    public String getLicenseString() {
        byte[] storedBytes = loadStoredBytes();
        if (storedBytes != null) {
            try {
                // lets the catch below compile
                //noinspection ConstantConditions,ConstantConditions,ConstantConditions
                if (false) {
                    throw (SignatureException) null;
                }
                if (this.createDecoder().decode(storedBytes).getExpires().isAfter(Instant.now())) {
                    return new String(Base64.getEncoder().encode(storedBytes));
                }
            } catch (SignatureException ex) {
                // ignore
            }
            // Reached once the stored license proves expired; the fetched bytes, if any, are then
            // encoded instead.
            clearCache();
        }
        byte[] fetched = fetchBytes();
        if (fetched == null) {
            return null;
        }
        return new String(Base64.getEncoder().encode(fetched));
    }

    @Override
    public void install(String license) {
        // verify
        parseLicense(license);
        // store
        storeBytes(Base64.getDecoder().decode(license));
        // cache
        this.cachedLicense = null;
        // Runs after parseLicense has rejected invalid input, so storeBytes receives only
        // decodable bytes here; the reload below then repopulates cachedLicense.
        clearCache();
        getLicense();
    }

    @Override
    public void remove() {
        this.cachedLicense = null;
        clearStored();
        clearCache();
    }

    @Override
    public void update(String license) {
        // verify
        parseLicense(license);
        // store
        storeUpdatedBytes(Base64.getDecoder().decode(license));
        // cache
        this.cachedLicense = null;
        // Unlike install, clearCache is not called, so only the in-memory copy is reset before
        // reloading.
        getLicense();
    }

    @Override
    public License parseLicense(String license) {
        // Null is rejected with NullPointerException; malformed Base64 makes the decoder throw
        // IllegalArgumentException.
        Preconditions.checkNotNull(license);
        byte[] bytes = Base64.getDecoder().decode(license);
        return createDecoder().decode(bytes);
    }

}
