/*
 * Builds, once at class load, the ordered list of column specs for the item table, together with
 * the cell size the thumbnail column uses. Renderers are created once per alignment and shared by
 * every column that uses them. The Thumbnail and Metadata columns use literal names; the others
 * take their names from the matching ViewItem comparators.
 */
package de.lanteno.mediatool.filter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.swing.async.DpiScaler;

public class ColumnRegistry {
	public static final int INITIAL_SORT = 1;
	
	static final int HORIZONTAL_GAP = DpiScaler.scale(6);
	static final int VERTICAL_GAP = DpiScaler.scale(3);
	/**
	 * The thumbnail area is the default square thumbnail size shrunk to a 16:9 ratio.
	 */
	private static final Dimension2 THUMBNAIL_SIZE = new Dimension2(BrowsePanel.DEFAULT_THUMBNAIL_SIZE, BrowsePanel.DEFAULT_THUMBNAIL_SIZE).shrinkToAspectRatio(AspectRatio.WIDESCREEN_16_9);
	/**
	 * Each cell adds a horizontal gap on both sides and a vertical gap above and below. If scaling
	 * leaves the values unchanged, that is 12 pixels wider and 6 pixels taller than the thumbnail.
	 */
	static final Dimension2 CELL_SIZE = new Dimension2(THUMBNAIL_SIZE.width + (HORIZONTAL_GAP * 2), THUMBNAIL_SIZE.height + (VERTICAL_GAP * 2));
	/**
	 * List order is the registration order below. The list is a public static field shared by
	 * every caller.
	 */
	public static List<TableColumnSpec> columns = new ArrayList<TableColumnSpec>();
	
	static {
		
		// Only the ColumnConfigurator column gets the renderer built with true; the other three
		// differ only in horizontal alignment.
		ItemCellRenderer wrapRenderer = new ItemCellRenderer(true);
		ItemCellRenderer renderer = new ItemCellRenderer();
		ItemCellRenderer rightRenderer = new ItemCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		ItemCellRenderer centerRenderer = new ItemCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		
		columns.add(new ThumbnailColumn("Thumbnail"));
		columns.add(new ColumnConfigurator(wrapRenderer));
		
		columns.add(new CreatedDateColumn(renderer));
		columns.add(new ModifiedDateColumn(renderer));
		columns.add(new SizeColumn(ViewItem.sizeOrder.getName(), rightRenderer));
		columns.add(new DurationColumn(ViewItem.durationOrder.getName(), rightRenderer));
		columns.add(new DisplaySizeColumn(ViewItem.displaySizeOrder.getName(), centerRenderer));
		columns.add(new AspectRatioColumn(ViewItem.aspectRatioOrder.getName(), centerRenderer));
		columns.add(new RatingColumn(ViewItem.ratingOrder.getName(), centerRenderer));
		columns.add(new FrameRateColumn(ViewItem.frameRateOrder.getName(), rightRenderer));
		columns.add(new StartTimeColumn(ViewItem.startTimeOrder.getName(), rightRenderer));
		columns.add(new EndTimeColumn(ViewItem.endTimeOrder.getName(), rightRenderer));

		columns.add(new PrimaryMetadataColumn(ViewItem.titleOrder.getName(), renderer));
		columns.add(new SecondaryMetadataColumn(ViewItem.descriptionOrder.getName(), renderer));
		columns.add(new HiddenTextColumn(ViewItem.reelOrder.getName(), renderer));
		columns.add(new HiddenValueColumn(ViewItem.sceneOrder.getName(), renderer));
		columns.add(new ShotColumn(ViewItem.shotOrder.getName(), renderer));
		columns.add(new TakeColumn(ViewItem.takeOrder.getName(), renderer));
		columns.add(new AngleColumn(ViewItem.angleOrder.getName(), renderer));
		columns.add(new CameraColumn(ViewItem.cameraOrder.getName(), renderer));
		columns.add(new TagsColumn(ViewItem.tagsOrder.getName(), renderer));
		columns.add(new MetadataColumn("Metadata"));
		
		columns.add(new VideoCodecColumn(ViewItem.videoCodecOrder.getName(), renderer));
		columns.add(new AudioCodecColumn(ViewItem.audioCodecOrder.getName(), renderer));
	}
}
