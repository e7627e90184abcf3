/*
 * Pairs a column identifier with an optional fixed width and a callback that writes that column's
 * value for one content record.
 */
package de.lanteno.media.components.excel.sheet;

import de.lanteno.media.components.extraction.ProcessingListener.ContentRecord;

import java.util.function.Consumer;

class ColumnSpec {
    enum Column {
        DATE_CREATED,
        DATE_MODIFIED,
        DATE_RECORDED,
        DESCRIPTION,
        DURATION,
        FILE,
        FILE_PATH,
        FILE_SIZE,
        FORMAT,
        FRAME_RATE,
        RATING,
        REEL,
        SCENE,
        SHOT,
        TAGS,
        TAKE,
        THUMBNAIL,
        TIMECODE,
        TITLE
    }

    private final Column column;
    private final Consumer<ContentRecord> writer;
    private final int width;

    /**
     * Uses -1 as the width, which isDefaultWidth reports as "no explicit width".
     */
    ColumnSpec(Column column, Consumer<ContentRecord> writer) {
        this(column, -1, writer);
    }

    ColumnSpec(Column column, int width, Consumer<ContentRecord> writer) {
        this.column = column;
        this.writer = writer;
        this.width = width;
    }

    Column getColumn() {
        return column;
    }

    boolean isDefaultWidth() {
        return width == -1;
    }

    int getWidth() {
        return width;
    }

    /**
     * Delegates to the callback given at construction. The spec holds no per-record state, so one
     * instance can serve every row.
     */
    void writeValue(ContentRecord readings) {
        writer.accept(readings);
    }
}
