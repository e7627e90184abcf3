/*
 * Reports the exporter's page geometry. Page and sheet are as wide as the thumbnail size (200 for
 * shot lists, 250 otherwise) and unbounded in height, always auto-fitted and visible. The grid
 * follows options.showCount, and options are read on every call, so they must be set before any
 * getter runs.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.codec.Dimension2;

class ExcelExportLayout implements ExportLayout
{
    final ExcelExporter exporter;
    
    ExcelExportLayout( ExcelExporter exporter )
    {
        this.exporter = exporter;
    }
    
    @Override
    public Dimension2 getPageSize()
    {
        return new Dimension2( exporter.options.thumbnailSize(), Integer.MAX_VALUE );
    }

    @Override
    public Dimension2 getSheetSize()
    {
        return new Dimension2( exporter.options.thumbnailSize(), Integer.MAX_VALUE );
    }

    @Override
    public boolean isAutoFit()
    {
        return true;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public boolean isShowGrid()
    {
        return exporter.options.showCount;
    }
}
