/*
 * Receives one changed path per event, with a flag telling whether its subdirectories must be
 * scanned.
 */
package de.lanteno.media.components.mm.osx;

public abstract interface PathChangeListener
{
    public abstract void pathChanged(String path, boolean mustScanSubDirs);
}
