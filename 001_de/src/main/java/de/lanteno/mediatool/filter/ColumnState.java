package de.lanteno.mediatool.filter;

/**
 * The saved state of one table column, as restoreState reads it back: whether it is visible, its
 * preferred width and its view index.
 */
class ColumnState {

    private final boolean visible;
    private final int preferredWidth;
    private final int columnIndex;

    ColumnState(boolean visible, int preferredWidth, int columnIndex) {
        this.visible = visible;
        this.preferredWidth = preferredWidth;
        this.columnIndex = columnIndex;
    }

    boolean isVisible() {
        return visible;
    }

    int getPreferredWidth() {
        return preferredWidth;
    }

    int getColumnIndex() {
        return columnIndex;
    }
}
