/*
 * Mutable holder pairing a display label with an enabled flag.
 */
package de.lanteno.mediatool.transcoding;

public class OptionValue {
    public boolean enabled;
    public String label;
}
