package de.lanteno.media.components.mediamanager;

/** Supported cloud service types. */
public enum CloudService {
    /**
     * Renaming a constant changes what name and valueOf use.
     */
    DROPBOX, GOOGLE_DRIVE, JELLYFISH, LUCIDLINK, POSTLAB_DRIVE, S3;
}
