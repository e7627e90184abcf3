package de.lanteno.mediatool;

/**
 * The player service that the services module binds and hands to the playback controller, the player
 * controls, the browser panels and the open-with task factory. They keep it; none of them calls a member
 * of it yet.
 */
public interface PlayerLauncher {
}
