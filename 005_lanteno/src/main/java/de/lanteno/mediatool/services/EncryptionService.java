/*
 * Encrypts and decrypts strings through the Wincrypt protect and unprotect calls, Base64-encoding
 * the protected bytes so they can be kept as text. initialize must run first, because it loads or
 * creates the entropy that both directions pass along.
 */
package de.lanteno.mediatool.services;

import com.google.common.base.Charsets;

import de.lanteno.base.Initializable;
import de.lanteno.jni.win32.Wincrypt;
import de.lanteno.media.components.config.ApplicationContext;
import de.lanteno.media.components.security.Encryptor;

import java.security.SecureRandom;
import java.util.Base64;

import javax.inject.Inject;

public class EncryptionService implements Initializable, Encryptor {

    @Inject
    private ApplicationContext settings;

    private byte[] entropy;

    @Override
    public void initialize() {
        entropy = settings.getPreferences().getBytes("encryptionServiceEntropy");

        // On the first run no entropy is stored, so 20 random bytes are made and saved under the
        // same preferences key. Later runs reuse them, which decrypt needs in order to read values
        // encrypted earlier.
        if (entropy == null) {
            SecureRandom secureRandom = new SecureRandom();
            this.entropy = new byte[20];
            secureRandom.nextBytes(entropy);
            settings.getPreferences().putBytes("encryptionServiceEntropy", entropy);
        }
    }

    @Override
    public String encrypt(String s) {
        byte[] encryptedBytes = Wincrypt.protectData(s.getBytes(Charsets.UTF_8), entropy, 0);
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }

    @Override
    public String decrypt(String s) {
        byte[] encBytes = Base64.getDecoder().decode(s);
        byte[] unprotected = Wincrypt.unprotectData(encBytes, entropy, 0);
        return new String(unprotected, Charsets.UTF_8);
    }
}
