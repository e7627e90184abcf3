/*
 * Immutable holder for one stream index, set once in the constructor.
 */
package de.lanteno.ffmpeg.sidedata;

public class StreamIndex
{

    private final int index;
    
    public StreamIndex(int index)
    {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
    
}
