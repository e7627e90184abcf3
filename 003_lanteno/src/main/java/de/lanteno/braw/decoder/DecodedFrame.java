/*
 * Holds one decoded image's frame index, width, height and byte size, together with the payload
 * holding its pixels, such as a CpuBuffer or pooled texture; disposing the frame disposes that
 * payload through Disposable.disposeAndNull.
 */
package de.lanteno.braw.decoder;

import de.lanteno.base.Disposable;

public class DecodedFrame implements Disposable {
    final long frameIndex;
    final int width;
    final int height;
    final long sizeBytes;
    private final Disposable payload;

    protected DecodedFrame(long frameIndex, int width, int height, long sizeBytes, Disposable payload) {
        this.frameIndex = frameIndex;
        this.width = width;
        this.height = height;
        this.sizeBytes = sizeBytes;
        this.payload = payload;
    }

    Disposable getPayload() {
        return payload;
    }

    @Override
    public void dispose() {
        Disposable.disposeAndNull(payload);
    }
}
