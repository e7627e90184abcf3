/*
 * Callback taking a single boolean value through its invoke method.
 */
package de.lanteno.media.player;

public interface BooleanCallback
{
    void invoke(boolean value);
}
