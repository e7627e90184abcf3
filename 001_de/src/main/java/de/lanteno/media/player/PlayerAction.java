/*
 * Package-private Runnable subtype that adds a no-argument execute method.
 */
package de.lanteno.media.player;

interface PlayerAction
extends Runnable
{
    void execute();
}
