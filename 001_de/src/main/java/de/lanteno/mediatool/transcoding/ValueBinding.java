/*
 * Binding that stores any Object value but returns its value as a String.
 */
package de.lanteno.mediatool.transcoding;

public interface ValueBinding {
    void setValue(Object value);

    String getValue();
}
