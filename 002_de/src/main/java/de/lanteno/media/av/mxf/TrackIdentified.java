package de.lanteno.media.av.mxf;

public interface TrackIdentified {

    /**
     * 0x3006
     * @return ID of the track associated with this item
     */
    int getTrackId();

}
