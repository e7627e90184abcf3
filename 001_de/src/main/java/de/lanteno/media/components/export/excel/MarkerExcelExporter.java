/*
 * Writes one spreadsheet row per content record, with a set of columns chosen by the settings.
 * prepareItems must run first: the base class may switch settings off based on file types, then
 * the sheet is started and headers are written, registering each enabled column. Each row reads
 * the same settings and looks its columns up by enum, so a setting turned on after the headers
 * were written finds no column. Thumbnails are queued for the base class to place, and save
 * auto-sizes narrow columns that received content.
 */
package de.lanteno.media.components.export.excel;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.ContentRecord;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.PictureRecord;
import de.lanteno.f.SheetUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.lanteno.base.NaturalOrderComparator;

public class MarkerExcelExporter extends SheetExporter {

	/**
	 * Holds only the columns enabled when the headers were written. The reversed key order only
	 * changes the iteration order in autoSizeColumns, and the map size is the column count.
	 */
	private Map<ExportColumn, ColumnInfo>columns = new TreeMap<ExportColumn, ColumnInfo>(Collections.reverseOrder());
	
	public MarkerExcelExporter(IoSource source, ExportOptions settings, MediaMetadataCache imageWriter) {
		super(source, settings, imageWriter);
	}
    
	@Override
	public void prepareItems(List<RegularFile> items) {
		// The base call may turn settings off, and that has to happen before the headers decide
		// which columns exist.
		super.prepareItems(items);
		startSheet(settings.getTitle().get());
		writeColumnHeaders();
	}

	@Override
	public void writeItem(ContainerResult list) {
		writeRow((ContentRecord) list);
	}

	@Override
	public void writeGroup(ContainerResult current) {
		writeRow((ContentRecord) current);
	}

	@Override
	public void writeSummary(PictureRecord pictureRecord) {
		writeRow((ContentRecord) pictureRecord);
	}

	/**
	 * Clips produce no output in this exporter.
	 */
	@Override
	public void writeClip(Marker tr, MediaBuffer a, MediaBuffer b) {
		return;
	}
	
	/**
	 * Counts only the columns registered by writeColumnHeaders; finish uses it for the border
	 * width.
	 */
	@Override
	int columnCount() {
		return columns.size();
	}
	
	@Override
	public Void save() {
		// Column widths are fitted before the workbook is serialized by the base save.
		autoSizeColumns();
		return super.save();
	}

    private void writeColumnHeaders() {
        // Without the title rows from startSheet, one formatted empty row is left above the
        // headers.
        if(!settings.getShowImageEnd().get()) {
            SheetUtils.formatRow(sheet, row++, defaultStyle);
        }

		// Borders drawn in finish start at this header row.
		dataStartRow = row;
		
        int col = 0;

		if(settings.getShowClipStart().get()) {
            addColumn(ExportColumn.THUMBNAIL, col++, "MarkerExcelExport.Columns.Thumbnail");
            
            // The thumbnail column gets a width computed from the column limit and font size
            // instead of being auto-sized.
            int tcw = (int)SheetUtils.toColumnWidth(settings.getColumnLimit(), settings.getStyle().getFontSize());
            sheet.setColumnWidth(col - 1, tcw);
        }

        if(settings.getTitleLine().get()) {
        	addColumn(ExportColumn.TITLE, col++, "MarkerExcelExport.Columns.Title");
        }
        
        if(settings.getShowClipEnd().get()) {
  
            addColumn(ExportColumn.FILE, col++, "MarkerExcelExport.Columns.File");
        }

        if(settings.getDescriptionLine().get()) {
        	addColumn(ExportColumn.DESCRIPTION, col++, "MarkerExcelExport.Columns.Description");
        }
        
        if(settings.getShowDuration().get()) {
        	addColumn(ExportColumn.FRAME_RATE, col++, "MarkerExcelExport.Columns.FrameRate");
        }

        if(settings.getFormatLine().get()) {
        	addColumn(ExportColumn.FORMAT, col++, "MarkerExcelExport.Columns.Format");
        }

        if(settings.getTimecodeLine().get()) {
        	addColumn(ExportColumn.TIMECODE, col++, "Timecode");
        }

        if(settings.getDurationLine().get()) {
        	addColumn(ExportColumn.DURATION, col++, "MarkerExcelExport.Columns.Duration");
        }

        if(settings.getShowClipName().get()) {
        	addColumn(ExportColumn.RATING, col++, "MarkerExcelExport.Columns.Rating");
        }

        if(settings.getShowClipInfo().get()) {
        	addColumn(ExportColumn.TAGS, col++, "MarkerExcelExport.Columns.Tags");
            // Column widths are in 1/256 of a character, and startSheet sets the default to
            // getRowLimit >> 8 characters, so the tags column gets half the default width.
            sheet.setColumnWidth(col - 1, settings.getRowLimit() / 2);
        }

        // The header row is made 8 points taller than the header font, then row moves past it.
        sheet.getRow(row).setHeightInPoints(settings.getStyle().getHeaderFontSize() + 8);
        row++;
    }
    
    private void addColumn(ExportColumn name, int col, String key) {
    	// Registers the column so that later rows and auto-sizing can find it by enum, and writes
    	// the translated heading.
    	ColumnInfo column = new ColumnInfo(this, col);
    	columns.put(name, column);
    	SheetUtils.setCellText(sheet, row, col, Localizer.translate(key), headingStyle);
	}

	private void writeRow(ContentRecord cr) {
        SheetUtils.formatRow(sheet, row, fillStyle);
        DescriptiveMetaData cm = cr.getDescriptiveMetaData();
        // Missing descriptive metadata shows as - in the title, description, rating and tags
        // cells.
        boolean hasCm = cm != null;

        if(settings.getShowClipStart().get()) {
        	int col = columns.get(ExportColumn.THUMBNAIL).getColumn();
            // The thumbnail cell gets empty text so that it carries the fill style; the picture
            // itself is queued and placed only in finish.
            SheetUtils.setCellText(sheet, row, col, "", fillStyle);
            if(cr.getThumbnail() != null) {
            	columns.get(ExportColumn.THUMBNAIL).setNeedsAutoSize(true);
            }
            queueImage(cr.getThumbnail(), col, row, 0);
        }

        if(settings.getTitleLine().get()) {
            writeCell((hasCm ? cm.getTitle() : "-"), ExportColumn.TITLE);
        }
        
        if(settings.getShowClipEnd().get()) {
            writeCell(cr.getContent().getName(), ExportColumn.FILE);
        }
        
        if(settings.getDescriptionLine().get()) {
        	writeCell((hasCm ? cm.getDescription() : "-"), ExportColumn.DESCRIPTION);
        }

        if (settings.getTimecodeLine().get()) {
        	if (cr.getMetaData() instanceof MediaContainer) {
	            MediaContainer mc = (MediaContainer) cr.getMetaData();
	            // A container without its own timecode shows a time range starting at zero.
	            Timecode tc = mc.getTimecode() == null ? MediaFormats.createTimeRange(mc, TimeValue.ZERO) : mc.getTimecode();
	            writeCell(tc.format(), ExportColumn.TIMECODE);
	        } else {
	        	writeCell("-", ExportColumn.TIMECODE);
	        }
	    }
	    
        if(settings.getDurationLine().get()) {
            String dur = "-";
            // The duration stays "-" unless the container has a duration.
            if((cr.getMetaData() instanceof MediaContainer) && ((MediaContainer) cr.getMetaData()).getDuration() != null) {
                MediaContainer mc = (MediaContainer) cr.getMetaData();
                dur = MediaFormats.createTimeRange(mc, mc.getDuration()).format();
            }
            writeCell(dur, ExportColumn.DURATION);
        }

        if(settings.getShowDuration().get()) {
            String fr = "-";
            // Only a container with a main video stream yields a frame rate; anything else shows
            // -.
            if(cr.getMetaData() instanceof MediaContainer) {
                VideoStream vs = ((MediaContainer) cr.getMetaData()).getMainVideoStream();
                if(vs != null) {
                    fr = MediaFormats.formatResolution(vs.getFrameRate(), vs.getScanType());
                }
            }
            writeCell(fr, ExportColumn.FRAME_RATE);
        }

        if(settings.getFormatLine().get()) {
            // The metadata is cast to MediaObject whatever its type, and the formatting is
            // delegated to MarkerExcelExporter2.
            writeCell(MarkerExcelExporter2.formatMetadata(cr.getContent(), (MediaObject)cr.getMetaData()), ExportColumn.FORMAT);
        }

        if(settings.getShowClipName().get()) {
            writeCell((hasCm ? cm.getRating().getSymbol() : "-"), ExportColumn.RATING);
        }

        if(settings.getShowClipInfo().get()) {
          String t = "-";
            // Tag names are sorted with NaturalOrderComparator and joined with a comma and a
            // space; no tags gives -.
            if(hasCm && cm.getItems().size() > 0) {
                t = Joiner.on(", ").join(cm.getItems().stream().map((x) -> {
                    return x.getName();
                }).sorted((x, y) ->{
                    return new NaturalOrderComparator().compare(x,y);
                }).iterator());
            } 
            writeCell(t, ExportColumn.TAGS);
        }
    }
	

	/**
	 * Null, empty or - become -, and only real content marks the column for auto-sizing, so a
	 * column holding only dashes keeps its width.
	 */
	private void writeCell(String value, ExportColumn column) {
    	ColumnInfo cp = columns.get(column);
		String text = value;
        if(Strings.isNullOrEmpty(value) || value.equals("-")) {
            text = "-";
        } else {
        	cp.setNeedsAutoSize(true);
        }
        
        SheetUtils.setCellText(sheet, row, cp.getColumn(), text, fillStyle);
        // Wide columns keep a fixed width, so the row height is fitted to the text instead.
        if(column.isWide()) {
            SheetUtils.autoSizeRow(sheet.getRow(row), sheet.getColumnWidth(cp.getColumn()), text);
        }
    }

      private void autoSizeColumns() {
        columns.forEach((column, position) -> {
        	// Wide columns are skipped because their rows were already sized to their text.
        	if(position.getNeedsAutoSize() && !column.isWide()) {
        		sheet.autoSizeColumn(position.getColumn());
            }
    	});
    }
}
