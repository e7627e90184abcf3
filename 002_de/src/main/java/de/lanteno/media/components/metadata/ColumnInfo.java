/*
 * Records where a clip-list column sits, how wide it is and whether it is marked filled.
 * ExcelExporter removes columns whose flag is still false when it saves.
 */
package de.lanteno.media.components.metadata;

class ColumnInfo
{
    private final int index;
    private boolean filled;
    final int width;
    final ExcelExporter exporter;

    public ColumnInfo( ExcelExporter exporter, int index, int width )
    {
        this.exporter = exporter;
        this.index = index;
        this.width = width;
        filled = false;
    }

    public int getIndex()
    {
        return index;
    }

    public boolean isFilled()
    {
        return filled;
    }

    public void setFilled( boolean filled )
    {
        this.filled = filled;
    }
}
