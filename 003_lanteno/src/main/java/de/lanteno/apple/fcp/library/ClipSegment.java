package de.lanteno.apple.fcp.library;

public class ClipSegment {

    private final MediaClip masterClip;
    private final String name;
    private long startFrame;
    private long position = 0L;
    private long length;

    public ClipSegment(MediaClip masterClip, String name, long startFrame, long length) {
        this.masterClip = masterClip;
        this.name = name;
        this.startFrame = startFrame;
        this.length = length;
    }

    public MediaClip getMasterClip() {
        return masterClip;
    }

    public  String getName() {
        return name;
    }

    /**
     * Base name of the clip, an underscore, then the segment name. A null masterClip throws
     * NullPointerException.
     */
    public String getFileName() {
        return com.google.common.io.Files.getNameWithoutExtension(masterClip.getFileName())+"_"+name;
    }

    public long getStartFrame() {
        return startFrame;
    }

    /**
     * Clip duration minus start frame minus length minus one. For example, duration 100, start 10 and
     * length 20 give 69. Goes negative when the segment reaches past that point.
     */
    public long getRemaining() {
        return masterClip.getDuration()-startFrame-length-1;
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

    /**
     * Both offsets are always 0, so the total and byte lengths equal the plain length.
     */
    public long getStartOffset() {
        return 0L;
    }

    public long getEndOffset() {
        return 0L;
    }

    public long getTotalLength() {
        return length;
    }



    public long getByteLength() {
        return length;
    }

}
