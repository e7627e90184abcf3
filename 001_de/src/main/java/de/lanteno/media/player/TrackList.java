package de.lanteno.media.player;

import java.util.List;

public interface TrackList {

    /**
     * Returns all tracks contained in this list.
     * @return all tracks contained in this list
     */
    public List<Lut> getLuts();
    
    /**
     * Returns the number of tracks contained in this list.
     * @return the number of tracks contained in this list
     */
    public int getLutCount();
    
    /**
     * Replaces the track stored at the given index of the list.
     */
    public void setLut(int index, Lut lut);
    
}
