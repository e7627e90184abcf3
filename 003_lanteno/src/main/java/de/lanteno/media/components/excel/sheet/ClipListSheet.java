/*
 * Builds a clip list sheet with one row per media record and one column per option enabled in the
 * settings. configure writes the optional asset count line, reserves a row for the total duration,
 * builds the column list and writes the header row. The AV, audio and picture callbacks then fill
 * the current row through each column's writer. AV and audio records add their durations to a
 * running total, and AV records with video also track whether every frame rate matches the first
 * one seen. save sizes the columns, fills the reserved total row and hands off to the base class,
 * so configure must run before any record and save after the last.
 */
package de.lanteno.media.components.excel.sheet;

import static de.lanteno.media.components.excel.sheet.ColumnSpec.Column.*;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.file.FileHelper;
import de.lanteno.excel.SheetUtils;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.excel.sheet.ColumnSpec.Column;
import de.lanteno.media.components.extraction.ProcessingListener.AVContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.ContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.PictureContentRecord;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ClipListSheet extends SpreadsheetExporter {

	/**
	 * Ordered column specs; a spec's index in this list is the sheet column it is written to, for
	 * headers, values and widths alike.
	 */
	private List<ColumnSpec> columns = Lists.newArrayList();
	/**
	 * Sum of durations from AV and audio records whose metadata is present; starts at zero and is
	 * only turned into text in save.
	 */
	private RationalTime totalDuration = RationalTime.ZERO;
	/**
	 * Row reserved in configure for the total duration line; it is set, and later filled, only
	 * when that option is on.
	 */
	private int totalDurationRow;
	/**
	 * Frame rate of the first video track seen; later rates are compared against it.
	 */
	private FrameRate referenceRate = null;
	/**
	 * Stays true only while every video rate seen matches referenceRate and no audio record has
	 * arrived; once false it never becomes true again.
	 */
	private boolean sameRate = true;

	public ClipListSheet(ChannelSource folder, SheetSettings options, MediaMetadataCache cacheManager) {
		super(folder, options, cacheManager);
	}

	@Override
	public void configure(List<Entry> files) {
		super.configure(files);
		createSheet(options.getTitle());
		// With both info options on, the count goes to the current row, the next row is left for
		// the total, and one more fitted row follows as a spacer before the header.
		if (options.isAssetCount()) {
			SheetUtils.writeCell(sheet, rowIndex++, 0, Translator.format("ExcelExport.ClipList.AssetCount",
					files.size()), noWrapStyle);
		}
		if (options.isTotalDuration()) {
			totalDurationRow = rowIndex++;
		}
		if (options.isAssetCount() || options.isTotalDuration()) {
			SheetUtils.fitRow(sheet, rowIndex++, textStyle);
		}
		// If no row has been used yet, one fitted row is added so the header never sits on row 0.
		if (rowIndex == 0) {
			SheetUtils.fitRow(sheet, rowIndex++, textStyle);
		}
		// Clearing first means a repeated configure replaces the column set instead of appending
		// to it; the header row is written last because its cells come from these columns.
		columns.clear();
		columns.addAll(buildColumns());
		writeItemRow();
	}

	/**
	 * Writes the record's row, adds its duration and updates the frame rate check. The first video
	 * rate seen becomes the reference; a later null or different rate sets sameRate to false, and
	 * the null test also covers a first rate that was itself null. Records without a video track
	 * leave the check unchanged.
	 */
	@Override
	public void onAVRecord(AVContentRecord record) {
		applyStyles(record);
		MediaFile metaData = record.getMetaData();
		if (metaData != null) {
			totalDuration = totalDuration.plus(metaData.getDuration());
			if (sameRate) {
				VideoTrack videoTrack = metaData.getVideoTrack();
				if (videoTrack != null) {
					FrameRate rate = videoTrack.getFrameRate();
					if (referenceRate == null) {
						referenceRate = rate;
					}
					sameRate = rate != null && referenceRate.isSameRate(rate);
				}
			}
		}
	}

	/**
	 * Any audio record ends the shared-rate case, so the total is printed in millisecond form
	 * rather than as a frame timecode.
	 */
	@Override
	public void onAudioRecord(AVContentRecord record) {
		applyStyles(record);
		sameRate = false;
		MediaFile metaData = record.getMetaData();
		if (metaData != null) {
			totalDuration = totalDuration.plus(metaData.getDuration());
		}
	}

	@Override
	public void onPictureRecord(PictureContentRecord record) {
		applyStyles(record);
	}

	/**
	 * Key frames play no part in a clip list, so this callback ignores them.
	 */
	@Override
	public void onKeyFrame(Marker2 marker, MediaBuffer frame0, MediaBuffer frame1) {
		// no-op
	}

	@Override
	int lastRow() {
		return columns.size();
	}

	/**
	 * Column widths are set first, then the reserved total row is filled, and only then does the
	 * base class save.
	 */
	@Override
	public Void save() {
		resetState();
		writeTotalDuration();
		return super.save();
	}

	/**
	 * Fits the current row with the shaded style, then lets each column spec write its value for
	 * the record into that row.
	 */
	private void applyStyles(ContentRecord record) {
		SheetUtils.fitRow(sheet, rowIndex, shadedStyle);
		columns.forEach(spec -> spec.writeValue(record));
	}

	/**
	 * Fixed-width specs get their stored width; default-width specs are auto-sized from the cells
	 * written so far. The list index gives the sheet column.
	 */
	private void resetState() {
		columns.forEach(column -> {
			int pos = columns.indexOf(column);
			if (column.isDefaultWidth()) {
				sheet.autoSizeColumn(pos);
			} else {
				sheet.setColumnWidth(pos, column.getWidth());
			}
		});
	}

	/**
	 * Writes only when the option reserved a row. If every video rate matched, the sum is shown as
	 * a timecode at that rate. Otherwise a positive total is formatted on a millisecond base and
	 * its last ':' becomes '.', so a text of 00:01:30:250 turns into 00:01:30.250. A zero total
	 * with mixed or no rates prints '-'.
	 */
	private void writeTotalDuration() {
		if (options.isTotalDuration()) {
			String totalDurationText;
			if (sameRate && referenceRate != null) {
				totalDurationText = Timecode.ofSeconds(referenceRate, totalDuration.toSeconds()).format();
			} else if (totalDuration != null && totalDuration.isAfter(RationalTime.ZERO)) {
				totalDurationText = Timecode.ofSeconds(TimeBase.MILLISECONDS, totalDuration.toSeconds())
						.format();
				// replace the last separator with a decimal point
				int mIdx = totalDurationText.lastIndexOf(":");
				if (mIdx > -1) {
					totalDurationText = totalDurationText.substring(0, mIdx) + "." + totalDurationText.substring(mIdx + 1);
				}
			} else {
				totalDurationText = null;
			}
			SheetUtils.writeCell(sheet, totalDurationRow, 0, Translator.format(
					"ExcelExport.ClipList.TotalDuration",
					totalDurationText != null ? totalDurationText : "-"), noWrapStyle);
		}
	}

	private void writeItemRow() {
		columnIndex = rowIndex;
		columns.forEach(this::writeHeaderCell);
		// Header row height is the header font size plus 8 points, e.g. 12 + 8 = 20 with the
		// default style.
		sheet.getRow(rowIndex).setHeightInPoints(options.getStyle().getHeaderSize() + 8);
		++rowIndex;
	}

	/**
	 * The order of these checks fixes the left-to-right column order. Title, description and file
	 * path take options.maxCharacters() as width, tags half of it; each column's writer finds its
	 * own position through forColumn.
	 */
	private List<ColumnSpec> buildColumns() {
		List<ColumnSpec> result = Lists.newArrayList();
		if (options.isThumbnail()) {
			// Thumbnail column width is derived from the list's text width and the title font
			// size.
			int fixedWidth = SheetUtils.toColumnWidth(options.textWidth(),
					options.getStyle().getTitleSize());
			result.add(new ColumnSpec(Column.THUMBNAIL, fixedWidth,
					imageCell(THUMBNAIL, ContentRecord::getThumbnail)));
		}
		if (options.isShowTitle()) {
			result.add(new ColumnSpec(TITLE, options.maxCharacters(),
					itemTextCell(TITLE, DescriptiveMetaData::getTitle)));
		}
		if (options.isFile()) {
			result.add(new ColumnSpec(FILE, textCell(FILE, r -> r.getItem().getName())));
		}
		if (options.isFilePath()) {
			result.add(new ColumnSpec(FILE_PATH, options.maxCharacters(),
					textCell(FILE_PATH, r -> FileHelper.contentToFile((ChannelSource) r.getItem()).getAbsolutePath())));
		}
		if (options.isFileSize()) {
			// Size is formatted in a fitting byte unit with two decimals; a runtime failure
			// reading it is logged and the cell shows '-'.
			result.add(new ColumnSpec(FILE_SIZE, textCell(FILE_SIZE, r -> {
				try {
					long length = r.getItem().getSize();
					ByteUnit bu = ByteUnit.forSize(length);
					return bu.format(length, 2);
				} catch (RuntimeException e) {
					log.error("Could not access file size of item {}", ObjectLabels.label((Object) r.getItem()), e);
					return null;
				}
			})));
		}
		if (options.isDescription()) {
			result.add(new ColumnSpec(DESCRIPTION, options.maxCharacters(),
					itemTextCell(DESCRIPTION, DescriptiveMetaData::getDescription)));
		}
		if (options.isFrameRate()) {
			result.add(new ColumnSpec(FRAME_RATE, mediaTextCell(FRAME_RATE, mf -> {
				VideoTrack vt = mf.getVideoTrack();
				return vt != null ? MediaFormats.formatResolution(vt.getFrameRate(), vt.getScanType()) : null;
			})));
		}
		if (options.isFormat()) {
			result.add(new ColumnSpec(FORMAT, textCell(FORMAT,
					r -> SheetExporter.formatItemType(r.getItem(), (Extensible) r.getMetaData()))));
		}
		if (options.isTimecode()) {
			// Falls back to a sample-based position at zero when the file carries no timecode.
			result.add(new ColumnSpec(TIMECODE, mediaTextCell(TIMECODE,
					mf -> mf.getTimecode() != null ? mf.getTimecode().format()
							: MediaFormats.createSampleSpec(mf, RationalTime.ZERO).format())));
		}
		if (options.isDuration()) {
			result.add(new ColumnSpec(DURATION,
					mediaTextCell(DURATION, mf -> mf.getDuration() != null
							? MediaFormats.createSampleSpec(mf, mf.getDuration()).format()
							: null)));
		}
		if (options.isRating()) {
			result.add(new ColumnSpec(RATING, itemTextCell(RATING, m -> m.getRating().getSymbol())));
		}
		if (options.isReel()) {
			result.add(new ColumnSpec(REEL, itemTextCell(REEL, DescriptiveMetaData::getReel)));
		}
		if (options.isScene()) {
			result.add(new ColumnSpec(SCENE, itemTextCell(SCENE, DescriptiveMetaData::getScene)));
		}
		if (options.isShot()) {
			result.add(new ColumnSpec(SHOT, itemTextCell(SHOT, DescriptiveMetaData::getShot)));
		}
		if (options.isTake()) {
			result.add(new ColumnSpec(TAKE, itemTextCell(TAKE, DescriptiveMetaData::getTake)));
		}
		if (options.isDateCreated()) {
			// Date failures are logged as warnings and leave '-' in the cell.
			result.add(new ColumnSpec(DATE_CREATED, textCell(DATE_CREATED, r -> {
				try {
					return formatDate(r.getItem().getCreationTime().toInstant());
				} catch (RuntimeException e) {
					log.warn("Could not access creation date of item {}", ObjectLabels.label((Object) r.getItem()), e);
					return null;
				}
			})));
		}
		if (options.isDateModified()) {
			result.add(new ColumnSpec(DATE_MODIFIED, textCell(DATE_MODIFIED, r -> {
				try {
					return formatDate(r.getItem().getLastModified().toInstant());
				} catch (RuntimeException e) {
					log.warn("Could not access last modified date of item {}", ObjectLabels.label((Object) r.getItem()), e);
					return null;
				}
			})));
		}
		if (options.isDateRecorded()) {
			result.add(new ColumnSpec(DATE_RECORDED, textCell(DATE_RECORDED, r -> {
				// Only media-file metadata carries an acquisition time, and -1 means unknown; both
				// that case and any other metadata end as '-'.
				if (r.getMetaData() instanceof MediaFile) {
					long acquired = ((MediaFile) r.getMetaData()).getAcquisitionTimestamp();
					if (acquired > -1) {
						return formatDate(Instant.ofEpochMilli(acquired));
					} else {
						log.debug("Acquisition timestamp of item {} unknown", ObjectLabels.label((Object) r.getItem()));
					}
				} else {
					log.trace("Cannot get acquisition timestamp of picture item {}", ObjectLabels.label((Object) r.getItem()));
				}
				return null;
			})));
		}
		if (options.isTags()) {
			// Tag names are sorted in natural order, so 'A2' comes before 'A10', and joined with
			// ', '.
			NaturalOrderComparator comparator = new NaturalOrderComparator();
			result.add(new ColumnSpec(TAGS, options.maxCharacters() / 2, itemTextCell(TAGS,
					m -> m.getItems()
							.stream()
							.map(MediaItemId::getName)
							.sorted(comparator::compareStrings)
							.collect(Collectors.joining(", ")))));
		}
		return result;
	}

	private void forColumn(Column column, BiConsumer<ColumnSpec, Integer> consumer) {
		// Passes the first spec for the column together with its list index, which is the sheet
		// column; nothing happens when the column is not in the list.
		columns.stream()
				.filter(c -> column.equals(c.getColumn()))
				.findFirst()
				.ifPresent(e -> consumer.accept(e, columns.indexOf(e)));
	}

	private void writeHeaderCell(ColumnSpec column) {
		// Header text comes from a translation key built from the enum name, e.g.
		// ExcelExport.ClipList.Columns.FILE_SIZE.
		forColumn(column.getColumn(), (spec, pos) -> SheetUtils.writeCell(sheet, rowIndex, pos,
				Translator.translate("ExcelExport.ClipList.Columns." + column.getColumn().name()),
				titleStyle));
	}

	private Consumer<ContentRecord> imageCell(Column column,
			Function<ContentRecord, MediaBuffer> textProvider) {
		return record -> forColumn(column, (spec, pos) -> {
			/**
			 * The empty shaded cell is written first so the cell is styled even when the record
			 * has no thumbnail.
			 */
			SheetUtils.writeCell(sheet, rowIndex, pos, "", shadedStyle);
			MediaBuffer f = textProvider.apply(record);
			if (f != null) {
				tryAddThumbnail(record.getItem(), f, pos, rowIndex, 0.0F);
			}
		});
	}

	private Consumer<ContentRecord> textCell(Column column,
			Function<ContentRecord, String> textProvider) {
		return record -> forColumn(column, (spec, pos) -> writeCell(spec, textProvider.apply(record),
				rowIndex, pos));
	}

	private Consumer<ContentRecord> itemTextCell(Column column,
			Function<DescriptiveMetaData, String> textProvider) {
		return record -> forColumn(column, (spec, pos) -> {
			DescriptiveMetaData metaData = record.getDescriptiveMetaData();
			/**
			 * Records without descriptive metadata get '-' without calling the provider.
			 */
			String value = metaData != null ? textProvider.apply(metaData) : null;
			writeCell(spec, value, rowIndex, pos);
		});
	}

	private Consumer<ContentRecord> mediaTextCell(Column column, Function<MediaFile, String> textProvider) {
		return record -> forColumn(column, (spec, pos) -> {
			Object metaData = record.getMetaData();
			/**
			 * Only media-file metadata reaches the provider; any other metadata yields '-'.
			 */
			String value = metaData instanceof MediaFile ? textProvider.apply((MediaFile) metaData)
					: null;
			writeCell(spec, value, rowIndex, pos);
		});
	}

	private void writeCell(ColumnSpec spec, String text, int rowIndex, int pos) {
		// Null or empty text is shown as '-'. For fixed-width columns the row height grows to fit
		// the text at the column's current width, since auto-sizing only applies to default-width
		// columns.
		final String value = Strings.isNullOrEmpty(text) ? "-" : text;
		SheetUtils.writeCell(sheet, rowIndex, pos, value, shadedStyle);
		if (!spec.isDefaultWidth()) {
			SheetUtils.fitRowToText(sheet.getRow(this.rowIndex), sheet.getColumnWidth(pos), value);
		}
	}
}
