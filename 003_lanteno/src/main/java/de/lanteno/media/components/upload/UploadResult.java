/*
 * Outcome of an upload: a status, the entries uploaded before it ended, and an error set only
 * through the three-argument constructor.
 */
package de.lanteno.media.components.upload;

import de.lanteno.content.Entry;

import jakarta.annotation.Nullable;

import java.util.List;

public class UploadResult {
    private final UploadStatus status;
    private final List<Entry> items;

    @Nullable
    private final Exception error;

    /**
     * AbstractUploadTask picks FAILED on an item exception, COMPLETED when every item was
     * uploaded, CANCELLED otherwise.
     */
    public enum UploadStatus {
        FAILED,
        CANCELLED,
        COMPLETED
    }

    public UploadResult(UploadStatus status, List<Entry> items, @Nullable Exception error) {
        this.status = status;
        this.items = items;
        this.error = error;
    }

    public UploadResult(UploadStatus status, List<Entry> items) {
        this(status, items,null);
    }

    public UploadStatus getStatus() {
        return status;
    }

    public List<Entry> getItems() {
        return items;
    }

    @Nullable
    public Exception getError() {
        return error;
    }

}
