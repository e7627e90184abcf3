/*
 * Both methods return their argument unchanged, null included, so anything stored through this
 * cipher stays readable as plain text.
 */
package de.lanteno.mediatool.services;

import de.lanteno.media.components.endpoint.PasswordCipher;

/**
 * Pass-through cipher that returns the text unchanged.
 */
public class PlainTextCodec implements PasswordCipher {

    @Override
    public String encrypt(String text) {
        return text;
    }

    @Override
    public String decrypt(String text) {
        return text;
    }

}
