/*
 * Pairs a clip list column kind with the writer that fills its cell and a width, where -1 means
 * the column is auto-sized.
 */
package de.lanteno.media.components.excel;

import de.lanteno.media.components.processing.ContentRecord;

import java.util.function.Consumer;

class ColumnSpec {

    private final ClipColumn column;
    private final Consumer<ContentRecord> writer;
    private final int width;

    /**
     * Without a width, the column is auto-sized in save.
     */
    ColumnSpec(ClipColumn column, Consumer<ContentRecord> writer) {
        this(column, -1, writer);
    }

    ColumnSpec(ClipColumn column, int width, Consumer<ContentRecord> writer) {
        this.column = column;
        this.writer = writer;
        this.width = width;
    }

    ClipColumn getColumn() {
        return column;
    }

    boolean isAutoWidth() {
        return width == -1;
    }

    int getWidth() {
        return width;
    }

    void write(ContentRecord el) {
        writer.accept(el);
    }
}
