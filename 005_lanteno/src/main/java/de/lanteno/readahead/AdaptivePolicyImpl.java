/*
 * Chooses how much to read ahead from a window of recent requests kept in an AdaptiveContext. Each
 * call records the request, then compares the average request size with the average block size. It
 * reads one average block, or reads the block cap when that ratio is at or below the threshold.
 * The context must come from newContext, because any other kind is rejected.
 */
package de.lanteno.readahead;

import de.lanteno.content.ByteUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
class AdaptivePolicyImpl implements AdaptivePolicy {

    private static final Logger log = LoggerFactory.getLogger(ReadSizePolicy.class);

    final float threshold;
    final int maxBlockSize;
    final int windowSize;

    @Override
    public int chooseReadSize(long position, int bytesRequested, ReadContext context) {
        if (context instanceof AdaptiveContext adaptive) {
            final var window = adaptive.window;
            window.add(new CacheAccess(position, bytesRequested));
            final var averageBytesPerRead = window.averageRequestSize();
            final var averageBytesPerBlock = window.averageBlockSize();
            final var maxBlockSize = window.maxBlockSize();
            // Continuity is the average requested bytes divided by the average block size; for
            // example, 4096 against 65536 gives 0.0625, which is at or below a threshold of 0.1
            // and so selects the cap.
            final var continuity = (float) averageBytesPerRead / averageBytesPerBlock;
            int readSize = averageBytesPerBlock;
            if (continuity <= threshold) {
                // A positive configured cap wins; zero or a negative value falls back to the
                // largest block the window has seen.
                readSize = this.maxBlockSize > 0 ? this.maxBlockSize : maxBlockSize;
            }
            // Distance from where the previous request ended, measured from 0 on the first call;
            // it is only logged.
            final var distance = Math.abs(position - (adaptive.lastPosition != -1 ? adaptive.lastPosition : 0));
            log.debug("BytesRequested: {}, position: {}, distance: {}, continuity: {}, averageBytesPerBlock: {}, maxBlockSize: {}, averageBytesPerRead: {}, readSize: {}",
                    ByteUnit.of(bytesRequested).format(bytesRequested, 5),
                    position,
                    ByteUnit.of(distance).format(distance, 5),
                    String.format("%.3f", continuity),
                    ByteUnit.of(averageBytesPerBlock).format(averageBytesPerBlock, 5),
                    ByteUnit.of(maxBlockSize).format(maxBlockSize, 5),
                    ByteUnit.of(averageBytesPerRead).format(averageBytesPerRead, 5),
                    ByteUnit.of(readSize).format(readSize, 5));
            // Records where this request ends, so the next call measures its gap from there.
            adaptive.lastPosition = position + bytesRequested;
            return readSize;
        }
        throw new IllegalArgumentException("Unsupported context");
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getWindowSize() {
        return windowSize;
    }

    @Override
    public int getMaxBlockSize() {
        return maxBlockSize;
    }

    @Override
    public ReadContext newContext() {
        return new AdaptiveContext(windowSize);
    }

    @Override
    public String toString() {
        return String.format("adaptive(threshold: %s, windowSize: %s, bufferSize: %s)", threshold, windowSize, maxBlockSize);
    }

}
