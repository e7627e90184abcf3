package de.lanteno.media.components.upload;

/**
 * Simple cipher to store passwords.
 */
public interface PasswordCipher {
    /**
     * The result is stored as the endpoint's password text, and decrypt must reverse it.
     */
    String encrypt(String clearText);
    String decrypt(String encryptedText);
}
