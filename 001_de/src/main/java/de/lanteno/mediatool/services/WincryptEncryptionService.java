/*
 * Encrypts strings with Wincrypt.protectData and decrypts them with unprotectData. Both calls use
 * an entropy value that is created once and kept in the settings. run must be called before
 * encrypt or decrypt, because it loads that entropy or, when none is stored, generates 20 random
 * bytes and stores them. encrypt turns the text into UTF-8 bytes, protects them and Base64-encodes
 * the result, and decrypt reverses these steps in the opposite order.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Charsets;

import de.lanteno.base.ThrowingTask;
import de.lanteno.jni.win32.Wincrypt;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.PasswordCipher;

import java.security.SecureRandom;
import java.util.Base64;

import javax.inject.Inject;

public class WincryptEncryptionService implements ThrowingTask, PasswordCipher {
    /**
     * Field injection, so this is null until the injector fills it, and run depends on it.
     */
    @Inject
    private CustomConfigLoader settingsStore;
    private byte[] entropy;

    @Override
    public void run() {
        // Reusing the stored value keeps the same entropy for every run after the first.
        this.entropy = this.settingsStore.getSettings().getBytes("encryptionServiceEntropy");
        if (this.entropy == null) {
            SecureRandom generator = new SecureRandom();
            this.entropy = new byte[20];
            generator.nextBytes(this.entropy);
            this.settingsStore.getSettings().putBytes("encryptionServiceEntropy", this.entropy);
        }
    }

    @Override
    public String encrypt(String text) {
        // UTF-8 on both sides makes decrypt return exactly the original characters.
        byte[] payload = text.getBytes(Charsets.UTF_8);
        byte[] encrypted = Wincrypt.protectData(payload, this.entropy, 0);
        return Base64.getEncoder().encodeToString(encrypted);
    }

    @Override
    public String decrypt(String text) {
        // Text that is not valid Base64 throws IllegalArgumentException before the native call.
        byte[] payload = Base64.getDecoder().decode(text);
        byte[] decrypted = Wincrypt.unprotectData(payload, this.entropy, 0);
        return new String(decrypted, Charsets.UTF_8);
    }
}
