/*
 * Receives upload events from AbstractUploadTask: batch start, per-item start and completion, byte
 * counts reported by subclasses, then failure or finish.
 */
package de.lanteno.media.components.upload;

import de.lanteno.content.Entry;
import de.lanteno.content.Folder;

import java.util.List;

public interface UploadListener {
    public void onBatchStarted(List<Entry> items);
    public void onItemStarted(Entry item);
    public void onBytesTransferred(long bytes);
    public void onItemCompleted(Entry item);
    public void onFailed(Exception e);
    public void onFinished(Folder destination);
}
