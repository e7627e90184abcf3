package de.lanteno.mediatool;

/**
 * The program's {@link PlayerLauncher}, bound by the services module.
 */
public class DefaultPlayerLauncher implements PlayerLauncher {
}
