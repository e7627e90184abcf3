package de.lanteno.inject.license;

/**
 * Keeps one installed license. Unexpired stored bytes are preferred, otherwise fetched ones are
 * used. String arguments are Base64 of the full signed bytes.
 */
public interface LicenseStorage {

    /**
     * @return license if available.
     */
    License getLicense();

    /**
     * @return Base64 encoded bytes of current license if available and not expired, return value of fetchBytes otherwise.
     */
    String getLicenseString();

    /**
     * Verifies and stores the specified license.
     *
     * @param license Valid Base64 encoded license.
     */
    void install(String license);

    /**
     * Removes an existing license and its cached copy.
     */
    void remove();

    /**
     * Replaces an existing license by a new one using the caching strategy defined by the underlying implementation.
     *
     * @param license New base64 encoded license.
     */
    void update(String license);

    /**
     * Decodes a license from a base64 encoded string. The signature is verified, the expiry is not checked.
     *
     * @param license Base64 encoded license.
     * @return Decoded license.
     */
    License parseLicense(String license);
}
