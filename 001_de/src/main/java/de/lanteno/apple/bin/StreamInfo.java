/*
 * Describes one named stream of a MediaItem with a start time, a length and a settable position,
 * which starts at 0. The key and the remaining count are recomputed from the owner on each call.
 * Base offset and padding are always 0, and the frame and sample counts both return the length.
 */
package de.lanteno.apple.bin;

public class StreamInfo {

    private final MediaItem owner;
    private final String name;
    private long startTime;
    private long position = 0;
    private long length;

    public StreamInfo(MediaItem owner, String name, long startTime, long length) {
        super();
        this.owner = owner;
        this.name = name;
        this.startTime = startTime;
        this.length = length;
    }
    
    public MediaItem getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }
    
    /**
     * The key joins the owner's unique name and the stream name with an underscore, e.g. name
     * "clip" and stream name "a1" give "clip_a1".
     */
    public String getKey() {
        return owner.getId() + "_" + name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRemaining() {
        // Counts what is left in the owner after this stream's end, minus one. For example,
        // duration 100, start 10 and length 50 give 39; the result goes negative when start plus
        // length reaches the duration.
        return owner.getDuration() - startTime - length - 1;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return length;
    }

    public long getBaseOffset() {
        return 0;
    }

    public long getPadding() {
        return 0;
    }

    public long getFrameCount() {
        return  length;
    }
    
    public long getSampleCount() {
        return  length;
    }
}
