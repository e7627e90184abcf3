package de.lanteno.media.player;

import java.util.List;

public interface TrackList {

    /**
     * Returns all tracks contained in this list.
     * @return all tracks contained in this list
     */
    public List<Track> getTracks();
    
    /**
     * Returns the number of tracks contained in this list.
     * @return the number of tracks contained in this list
     */
    public int size();
    
    /**
     * Replaces the track stored at the given index of the list.
     */
    public void setTrack(int index, Track track);
    
}
