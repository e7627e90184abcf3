package de.lanteno.mediatool.debug;

/**
 * Each call returns a new MountPointStatusComponent that has no mount point set.
 */
public class MountPointStatusFactory {

    public MountPointStatusFactory() {
    }

    public MountPointStatusComponent createComponent() {
        return new MountPointStatusComponent();
    }
}
