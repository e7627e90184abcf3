package de.lanteno.media.components.index;

import de.lanteno.content.Volume;

/**
 * Mount point over a volume that is opened on request rather than found on this machine, such as
 * an S3 bucket. The volume's name is its internal and display name; its root URI is its path and
 * id.
 */
public class VolumeMedia extends MountPoint {

    private VolumeMedia(final Volume volume) {
        super(volume.getName(), volume.getName(), volume.getRoot().toUri().toString(),
                volume.getRoot().toUri().toString(), volume.getName(), false, false, volume.isReadOnly(), true,
                true, false);
        // createLocation runs inside the super constructor, before the volume can be handed over.
        this.location = volume;
    }

    public static VolumeMedia of(final Volume volume) {
        return new VolumeMedia(volume);
    }

    public Volume getVolume() {
        return getLocation();
    }

    @Override
    protected Volume createLocation() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
