/*
 * Two-way password transform for storing endpoint passwords and reading them back.
 */
package de.lanteno.media.components.endpoint;

public interface PasswordCipher
{

   String encrypt(String password);

   String decrypt(String encryptedPassword);

}
