/*
 * Stored password marker: NONE means plain text, STANDARD means decrypt with the PasswordCipher.
 */
package de.lanteno.media.components.endpoint;

public enum PasswordEncryption
{
   NONE,
   STANDARD;
}
