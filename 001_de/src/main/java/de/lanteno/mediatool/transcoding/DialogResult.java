/*
 * Empty result type passed as a class token to DialogBuilder's base.
 */
package de.lanteno.mediatool.transcoding;

public class DialogResult {
}
