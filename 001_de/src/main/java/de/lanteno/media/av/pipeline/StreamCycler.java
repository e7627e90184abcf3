/*
 * Hands out the streams of a list one after another and remembers the last one returned.
 * setStreams swaps in an immutable copy but keeps the remembered stream. nextStream then carries
 * on from it if it is still in the list, and starts again at the first entry if not.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamCycler<S>
{
    private ImmutableList<S> streams = ImmutableList.of();
    
    private S currentStream;
    
    /**
     * no external instances
     */
    StreamCycler()
    {
        super();
    }
    
    public StreamCycler<S> setStreams(List<S> streams)
    {
        this.streams = ImmutableList.copyOf(streams);
        return this;
    }
    
    
    /**
     * With two or more streams, returns the entry after the remembered one and remembers it. After
     * the last entry, or when the remembered stream is gone, it clears the state and recurses once
     * to start again at index 0. An empty list gives null, and a lone stream is returned without
     * being remembered.
     */
    public S nextStream()
    {
        S result = null;
        if(streams.isEmpty())
        {
            // abort
        }
        else if(streams.size() == 1)
        {
            result = streams.get(0);
        }
        else if(currentStream == null)
        {
            // start over
            result = streams.get(0);
            
            currentStream = result;
        }
        else
        {
            int idx = streams.indexOf(currentStream);
            
            if(idx != -1 && idx + 1 <= streams.size() - 1)
            {
                result = streams.get(idx + 1);
                
                currentStream = result;
            }
            else
            {
                currentStream = null;
                
                result = nextStream();    
            }
        }
        
        return result;
    }
    
    
    public ImmutableList<S> getRotatedStreams()
    {
        ImmutableList result = streams;
        
        if(streams.size() > 1)
        {
            if(currentStream != null)
            {
                int idx = streams.indexOf(currentStream);
                
                if(idx != -1 && idx < streams.size() - 1)
                {
                    ArrayList rotated = new ArrayList(streams);
                    // Moves the remembered stream to index 1: [A,B,C] with A current rotates by 1
                    // to [C,A,B]. If it is last or absent, the list is returned as is.
                    Collections.rotate(rotated, 1 - idx);
                    
                    result = ImmutableList.copyOf(rotated);
                }
            }
        }
        
        return result;
    }
}
