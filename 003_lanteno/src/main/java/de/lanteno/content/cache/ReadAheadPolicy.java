package de.lanteno.content.cache;

import com.google.common.base.Preconditions;

/**
 * When a channel reads ahead: once at least the threshold share of the recent reads (the window)
 * continued where the previous read ended, a read is enlarged to the read-ahead size. A read-ahead
 * size of 0 never enlarges a read.
 */
public final class ReadAheadPolicy
{
    private final float continuityThreshold;
    private final int windowSize;
    private final int readAheadSize;

    private ReadAheadPolicy(float continuityThreshold, int windowSize, int readAheadSize)
    {
        Preconditions.checkArgument(windowSize > 0, "window size must be positive");
        Preconditions.checkArgument(readAheadSize >= 0, "read-ahead size must not be negative");
        this.continuityThreshold = continuityThreshold;
        this.windowSize = windowSize;
        this.readAheadSize = readAheadSize;
    }

    /**
     * @param continuityThreshold share (0 to 1) of continuous reads in the window that turns read-ahead on
     * @param windowSize number of recent reads that are looked at
     * @param readAheadSize bytes a read is enlarged to while read-ahead is on
     */
    public static ReadAheadPolicy create(float continuityThreshold, int windowSize, int readAheadSize)
    {
        return new ReadAheadPolicy(continuityThreshold, windowSize, readAheadSize);
    }

    /**
     * A fresh record of recent reads, one per channel.
     */
    public Window createWindow()
    {
        return new Window(windowSize);
    }

    /**
     * Records the read in the window and returns the number of bytes to read for it.
     */
    public int computeLength(long position, int bytesRequested, Window window)
    {
        window.record(position, bytesRequested);
        if (readAheadSize > 0 && window.continuity() >= continuityThreshold)
        {
            return Math.max(bytesRequested, readAheadSize);
        }
        return bytesRequested;
    }

    @Override
    public String toString()
    {
        return "ReadAheadPolicy[threshold=" + continuityThreshold + ", window=" + windowSize + ", readAhead=" + readAheadSize + "]";
    }

    /**
     * Whether each of the last reads started where the one before it ended.
     */
    public static final class Window
    {
        private final boolean[] continuous;
        private int count;
        private int next;
        private long expectedPosition = -1;

        private Window(int size)
        {
            continuous = new boolean[size];
        }

        synchronized void record(long position, int length)
        {
            continuous[next] = position == expectedPosition;
            next = (next + 1) % continuous.length;
            count = Math.min(count + 1, continuous.length);
            expectedPosition = position + length;
        }

        /**
         * Share of continuous reads among the recorded ones; 0 before the first read.
         */
        synchronized float continuity()
        {
            if (count == 0)
            {
                return 0;
            }
            int hits = 0;
            for (int i = 0; i < count; i++)
            {
                if (continuous[i])
                {
                    hits++;
                }
            }
            return (float) hits / count;
        }
    }
}
