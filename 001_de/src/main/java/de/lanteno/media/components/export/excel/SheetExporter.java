/*
 * Base for spreadsheet exporters built on Apache POI. The constructor picks an .xls or .xlsx
 * workbook and creates the shared cell styles. prepareItems classifies the input files and may
 * switch settings off, startSheet opens a sheet with optional title rows, and subclasses write
 * rows at the row index. Then finish places the queued images and draws borders, and save writes
 * the workbook to the target. Pictures wait in a queue of temporary JPEG files, and cleanup
 * deletes those still queued.
 */
package de.lanteno.media.components.export.excel;

import de.lanteno.content.ContentType2;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.PictureRecord;
import de.lanteno.f.SheetUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SheetExporter {
    
    Logger logger = LoggerFactory.getLogger(getClass());

    private final IoSource target;
    final ExportOptions settings;
    private final MediaMetadataCache imageWriter;
    
    /**
     * Set by prepareItems; null until then.
     */
    ContentFlags typeFlags;
	
	private Workbook workbook;
    Sheet sheet;
    private Drawing drawing;

    CellStyle defaultStyle;
    CellStyle noWrapStyle;
    CellStyle headerStyle;
    CellStyle fillStyle;
    CellStyle headingStyle;
    
    /**
     * Index of the next row to write, advanced by startSheet and by subclasses.
     */
    int row;
    /**
     * First header row; the borders drawn in finish start here.
     */
    int dataStartRow;
    /**
     * Layer whose timecode offsets times in applyTransform; reset clears it.
     */
    MediaContainer layer;
    TimeValue currentTransform = TimeValue.ZERO;
    TimeBase layerTransform;
    
    /**
     * finish places images and draws borders only while this is true; reset sets it back to true.
     */
    boolean pending = true;
    /**
     * Images waiting for finish, in the order they were queued.
     */
    private ArrayDeque<ImageEntry> pendingImages = new ArrayDeque<ImageEntry>();

    @SneakyThrows
    SheetExporter(IoSource target, ExportOptions settings, MediaMetadataCache imageWriter) {
        this.target = target;
        this.settings = settings;
        this.imageWriter = imageWriter;
        // The .xls checks come first, so a style asking for .xls wins even for a target typed as
        // .xlsx; any other combination fails the constructor.
        if(settings.getStyle().isXls() || target.getContentType() == ContentType2.XLS) {
        	workbook = new HSSFWorkbook();
        } else if(settings.getStyle().isXlsx() || target.getContentType() == ContentType2.XLSX) {
        	workbook = new XSSFWorkbook();
        } else {
        	throw new RuntimeException("wrong target content type " + target.getContentType());
        }
        initStyles(settings.getStyle());
    }

	/**
	 * All fonts and styles are created on this workbook. The no-wrap, fill and heading styles
	 * clone defaultStyle and the header style clones the no-wrap one; each then changes only its
	 * font, fill, alignment or wrapping.
	 */
	private void initStyles(ExcelStyle cellStyle) {
        Font ssf = workbook.createFont();
        ssf.setFontHeightInPoints(cellStyle.getFontSize());
        ssf.setColor(cellStyle.getFontColor().getIndex());
        ssf.setFontName(cellStyle.getFontName());
        defaultStyle = workbook.createCellStyle();
        defaultStyle.setFont(ssf);
        defaultStyle.setAlignment(CellStyle.ALIGN_LEFT);
        defaultStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        defaultStyle.setWrapText(true);
        
        noWrapStyle = workbook.createCellStyle();
        noWrapStyle.cloneStyleFrom(defaultStyle);
        noWrapStyle.setWrapText(false);

        fillStyle = workbook.createCellStyle();
        fillStyle.cloneStyleFrom(defaultStyle);
        fillStyle.setFillForegroundColor(cellStyle.getHeaderFontColor().getIndex());
        fillStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

        Font boldFont = workbook.createFont();
        boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        boldFont.setFontHeightInPoints(cellStyle.getFontSize());
        boldFont.setColor(cellStyle.getBackgroundColor().getIndex());
        boldFont.setFontName(cellStyle.getFontName());

        Font left = workbook.createFont();
        left.setBoldweight(Font.BOLDWEIGHT_BOLD);
        left.setFontHeightInPoints(cellStyle.getHeaderFontSize());
        left.setColor(cellStyle.getFontColor().getIndex());
        left.setFontName(cellStyle.getFontName());

        headerStyle = workbook.createCellStyle();
        headerStyle.cloneStyleFrom(noWrapStyle);
        headerStyle.setFont(left);

        headingStyle = workbook.createCellStyle();
        headingStyle.cloneStyleFrom(defaultStyle);
        headingStyle.setFont(boldFont);
        headingStyle.setFillForegroundColor(cellStyle.getBorderColor().getIndex());
        headingStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headingStyle.setAlignment(CellStyle.ALIGN_CENTER);
        headingStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
    }
    
    void startSheet(String shtTitle) {
        row = 0;
        sheet = SheetUtils.createSheet(workbook, shtTitle);
        // setDefaultColumnWidth takes whole characters while setColumnWidth takes 1/256 of a
        // character, so the shift by 8 divides by 256; for example 5120 gives 20 characters.
        sheet.setDefaultColumnWidth(settings.getRowLimit() >> 8);
        sheet.setDisplayGridlines(false);
        drawing = sheet.createDrawingPatriarch();

        // Landscape printing follows isBordersEnabled.
        sheet.getPrintSetup().setLandscape(settings.getStyle().isBordersEnabled());
        // Puts the title into the printed page header in bold italic 16-point Arial.
        if(settings.getShowImageStart().get()) {
            sheet.getHeader().setLeft(HSSFHeader.font("Arial", "bold italic") + HSSFHeader.fontSize((short) 16)  +
                    settings.getTitle().get());
        }

        // Writes the title row and then a blank row, so the column headers start at row 2.
        if(settings.getShowImageEnd().get()) {
            SheetUtils.setCellText(sheet, row, 0, settings.getTitle().get(), headerStyle);
            SheetUtils.resetRowHeight(sheet.getRow(row++));
            SheetUtils.formatRow(sheet, row++, defaultStyle);
        }
    }
    
    @SneakyThrows
    void queueImage(MediaBuffer pic, int col, int row, float idx) {
        if(pic != null) {
            FrameParameters mh = pic.getMetadata(FrameParameters.class);
            if(mh != null) {
                File imageFile = File.createTempFile("tmp"+ row, ".jpg");
                imageWriter.writeImage(pic, ContainerFormat.JPEG, FileUtils.toContent(imageFile));
                
                pendingImages.add(new ImageEntry(col, 
							row, 
							SheetUtils.pixelsToPoints(mh.getFrameSize().getWidth()),
							SheetUtils.pixelsToPoints(mh.getFrameSize().getHeight()), 
							settings.getStyle().getBorderWidth()+idx, 
							settings.getStyle().getBorderWidth(), 
							imageFile));
            }
        }
    }

    /**
     * Shifts x by the start of the layer's timecode, its frame count in the timecode's timebase;
     * with no layer or no timecode, x is returned as it is.
     */
    TimeValue applyTransform(TimeValue x) {
        if(layer == null) {
 			return x;
 		}

 		Timecode m = layer.getTimecode();
 		if(m == null) {
 			return x;
 		}

        return x.plus(TimeValue.of(m.getFrameCount(), m.getTimebase()));
    }

    /**
     * Each enabled style flag draws one kind of border over columns 0 to colCount - 1 and rows
     * dataStartRow to rowCount, using the header border width and the border color.
     */
    private void drawBorders(int colCount, int rowCount, ExcelStyle style) {
        if(style.isWrapText()) {
            SheetUtils.setBorderBox(sheet, 0, dataStartRow, colCount - 1, rowCount,
                    style.getHeaderBorderWidth(), style.getBorderColor());
        }
        if(style.isBoldHeader()) {
            SheetUtils.setRightBorders(sheet, 0, dataStartRow, colCount - 1, rowCount,
                    style.getHeaderBorderWidth(), style.getBorderColor());
        }
        if(style.isFillHeader()) {
            SheetUtils.setBottomBorders(sheet, 0, dataStartRow, colCount - 1, rowCount,
                    style.getHeaderBorderWidth(), style.getBorderColor());
        }
    }

    /**
     * Prepares for the next sheet by clearing the layer and its time offset.
     */
    private void reset() {
        pending = true;
        currentTransform = TimeValue.ZERO;
        layer = null;
	}

	/**
	 * Changes the shared settings in place, so the switched-off columns stay off for any later use
	 * of the same options. All-empty drops the timecode, duration and showDuration columns;
	 * all-default drops the start and end images, showClipStart and showDuration.
	 */
	public void prepareItems(List<RegularFile> items) {
		this.typeFlags = classify(items);
        if(typeFlags.getAllEmpty()) {
        	settings.getTimecodeLine().set(false);
            settings.getDurationLine().set(false);
            settings.getShowDuration().set(false);      	
        } else if(typeFlags.getAllDefault()) {
        	settings.getStartImage().set(false);
            settings.getEndImage().set(false);
            settings.getShowClipStart().set(false);
            settings.getShowDuration().set(false);
        } 
	}

    public void finish() {
    	if(pending) {
    		// Each image leaves the queue before it is placed; its temporary file is deleted only
    		// after a successful add, and a failure is logged at debug level and skipped.
    		while(pendingImages.size() > 0) {
        		ImageEntry queueItem = pendingImages.poll();
        		try {
    				SheetUtils.addPictureAt(sheet, 
                    		queueItem.col, 
                    		queueItem.row,
                    		queueItem.left,
                    		queueItem.top, 
                            queueItem.right,
                            queueItem.bottom,
                            queueItem.file, 
                            drawing);
    				queueItem.file.delete();
    			} catch (Exception e) {
    				logger.debug("could not write image to sheet {}; {}", queueItem, e);
    			}
            }
    		
    		int colCount = columnCount();
            if(settings.hasTrailingRow()) {
                row++;
            } 
            
            // row points past the last written row, so row - 1 is the last row index. Example: row
            // 10 with a trailing row gives 10, and excluding the footer rows then gives 8.
            int rowCount = row - 1;
            if(settings.hasFooterRows() && !settings.includeFooterRows().get()) {
                rowCount -= 2;
            }
            drawBorders(colCount, rowCount, settings.getStyle());
    	}
        // Runs whether or not pending was set.
        reset();
    }

 
    /**
     * Deletes the temporary files of images still queued, and the target file, found through its
     * URI path.
     */
    public void cleanup() {
    	pendingImages.forEach(item -> { item.file.delete(); });
    	new File(target.toUri().getPath()).delete();
	}


	/**
	 * The workbook is serialized to memory first and then copied to the target, opened with
	 * overwrite. Both streams close when the block ends, and an IOException propagates unchecked.
	 */
	@SneakyThrows
	public Void save() {
        try(
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream w = new BufferedOutputStream(target.openOutputStream(WriteOption.OVERWRITE))
        ) {
            workbook.write(baos);
            w.write(baos.toByteArray());
        }
        return null;
    }

 
	public abstract void writeItem(ContainerResult list);

	public abstract void writeGroup(ContainerResult current);

	public abstract void writeSummary(PictureRecord pictureRecord);

	public abstract void writeClip(Marker tr, MediaBuffer a, MediaBuffer b);
	
	/**
	 * Number of columns, used for the border width in finish.
	 */
	abstract int columnCount();
	
	private ContentFlags classify(List<RegularFile> items) {
		return new ContentFlags(items);
	}
}
