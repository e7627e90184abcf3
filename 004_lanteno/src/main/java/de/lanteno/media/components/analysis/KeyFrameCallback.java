/*
 * Handles each extracted keyframe by releasing the frame's resources right away and cancelling the
 * rest of the extraction once the owning task's cancel check reports true.
 */
package de.lanteno.media.components.analysis;

import de.lanteno.media.av.MediaResources;
import de.lanteno.media.components.cache.KeyframeResult;
import de.lanteno.media.components.cache.ResultCallback;
import de.lanteno.media.components.cache.ResultEvent;

class KeyFrameCallback extends ResultCallback<KeyframeResult> {

    final ItemAnalysisTask task;

    KeyFrameCallback(ItemAnalysisTask task) {
        this.task = task;
    }

    @Override
    public void onResult(ResultEvent<KeyframeResult> result) {
        // Released before the cancel check so that the frame in hand is freed even when extraction
        // stops here.
        MediaResources.release(result.getResult().getFrame());
        if(task.cancelRequested.get()) {
            cancel();
        }
    }
}
