/*
 * Callback for key-frame extraction during preanalysis. It discards each delivered frame and stops
 * the extraction once the user has cancelled the progress dialog.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.components.metadata.CallbackResult;
import de.lanteno.media.components.metadata.CancellableCallback;
import de.lanteno.media.components.metadata.ExtractedFrame;

class KeyFrameListener extends CancellableCallback<ExtractedFrame> {

    final PreanalyzeWorker worker;

    KeyFrameListener(PreanalyzeWorker worker) {
        this.worker = worker;
    }

    @Override
    public void deliver(CallbackResult<ExtractedFrame> result) {

        // never mind the key frames, just release the bitmaps
        BufferReleaser.release(result.getValue().getImage());

        // Cancellation is only checked when a frame arrives.
        if (worker.progressDialog.isCancelled()) {
            cancel();
        }
    }
}
