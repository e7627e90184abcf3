/*
 * Volume that wraps another volume and exposes a DelegatingAccessor as its operations object, with
 * helpers that reach the innermost wrapped volume and operations object.
 */
package de.lanteno.volume;

import de.lanteno.vfs.Volume;

public class DelegatingVolume
        extends AbstractVolume
{
    private final Volume volume;
    protected final DelegatingAccessor node;

    protected DelegatingVolume(Volume volume, DelegatingAccessor node)
    {
        this.volume = volume;
        this.node = node;
    }

    @Override
    public VolumeOperations getNode()
    {
        return this.node;
    }

    public Volume getRootVolume()
    {
        Volume rootVolume = this.volume;
        // Example: D1 wraps D2, which wraps V. D1 starts at D2, D2's own call returns V, and the
        // loop stops there.
        while ((rootVolume instanceof DelegatingVolume)) {
            rootVolume = ((DelegatingVolume) rootVolume).getRootVolume();
        }
        return rootVolume;
    }

    public VolumeOperations getBaseNode()
    {
        VolumeOperations accessor;
        // Starts from the wrapped volume's node, not from this.node.
        for (accessor = this.volume.getNode(); (accessor instanceof DelegatingAccessor); accessor = ((DelegatingAccessor) accessor).operations) {}
        return accessor;
    }
}
