package de.lanteno.mediatool.preanalyze;

import de.lanteno.collect.CollectionUtils;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.MediaFormat;
import de.lanteno.mediatool.Resources;
import de.lanteno.model.ByteSizeFormat;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the gathered statistics as a read-only two-column table. The rows are built once in
 * layoutContent.
 */
class ReportDialog extends BaseDialog<Void> {
	
	/**
	 * Each entry is a Vector holding one description and one value, as DefaultTableModel expects.
	 */
	Vector rows = new Vector();
	
	final ReportStats stats;
	
	final ReportWorker worker;
	
	ReportDialog(ReportWorker worker, Window parent, String title,
			Dialog.ModalityType modalityType, DialogOption[] buttonOptions, ReportStats stats) {
		super(parent, title, modalityType, buttonOptions); 
		
		this.worker = worker;
		this.stats = stats;
	}

	@Override
	protected void layoutContent(Container c) {
		// one fill table
		c.setLayout(new MigLayout("fill"));
		super.setMinimumSize(new Dimension(400, 400));
		
		// create data table
		final Vector header = new Vector();
		CollectionUtils.addAll(header, new String[] {
				Resources.getString("ReportDialog.Columns.Description"),
				Resources.getString("ReportDialog.Columns.Value") });

		// counts
		addRow(Resources.getString("ReportDialog.Labels.Items"), stats.itemCount);
		// Type rows with a zero count are left out. Items is always shown.
		if(stats.videoCount > 0) {
			addRow(Resources.getString("ReportDialog.Labels.Videos"), stats.videoCount);
		}
		
		if(stats.audioCount > 0) {
			addRow(Resources.getString("ReportDialog.Labels.AudioFiles"), stats.audioCount);
		}
		
		if(stats.imageCount > 0) {
			addRow(Resources.getString("ReportDialog.Labels.Pictures"), stats.imageCount);
		}
			
		// Rows with two empty strings serve as visual spacers between groups.
		addRow("", "");
		
		if(stats.errorCount > 0) {
			addRow(Resources.getString("ReportDialog.Labels.FilesIgnoredDueToError"), stats.errorCount);
			addRow("", "");
		}
		
		// size
		final ByteSizeFormat sizeFormat = ByteSizeFormat.forSize(stats.totalSize);
		
		addRow(Resources.getString("ReportDialog.Labels.TotalSize"),
				MediaFormat.getRoundedFormat()
					.format(sizeFormat.convert(stats.totalSize)) + 
					" " +
					sizeFormat);
		
		// The average is cut to whole bytes before the unit is chosen and the value converted.
		final ByteSizeFormat averageSizeFormat = ByteSizeFormat.forSize((long)stats.averageSize);
		
		addRow(Resources.getString("ReportDialog.Labels.AverageSize"),
				MediaFormat.getRoundedFormat()
					.format(averageSizeFormat.convert((long)stats.averageSize)) + 
					" " +
					averageSizeFormat);
		
		// duration
		if(worker.dialog.durationBox.isSelected()) {
			addRow("", "");
			
			final TimeBase clock = TimeBase.of(1L, 1L);
			
			addRow(Resources.getString("ReportDialog.Labels.TotalDuration"),
					Timecode.format(clock, stats.totalDuration));
			
			addRow(Resources.getString("ReportDialog.Labels.AverageDuration"),
					Timecode.format(clock, stats.averageDuration));
			
			addRow(Resources.getString("ReportDialog.Labels.AverageBitRate"),
					MediaFormat.formatBitrate((long)stats.averageBitRate));
		}
		
		// format details
		if(worker.dialog.formatBox.isSelected()) {
			// Each section writes nothing when it has no counts, but its spacer row is still
			// added.
			addRow("", "");
			// format
			stats.videoFormatSection.writeSection(rows);
			
			addRow("", "");
			// video codec
			stats.videoCodecSection.writeSection(rows);
			
			addRow("", "");
			// video pixel format
			stats.videoPixelFormatSection.writeSection(rows);

			addRow("", "");
			// audio codec
			stats.audioCodecSection.writeSection(rows);
		
			addRow("", "");
			// other codecs
			stats.otherCodecsSection.writeSection(rows);
			
			addRow("", "");
			// frame rate
			stats.frameRateSection.writeSection(rows);
			
			addRow("", "");
			// pixel format
			stats.pixelFormatSection.writeSection(rows);

			addRow("", "");
			// resolution
			stats.resolutionSection.writeSection(rows);
			
			addRow("", "");
			// aspect ratio
			stats.aspectRatioSection.writeSection(rows);

			addRow("", "");
			// channel layout
			stats.channelLayoutSection.writeSection(rows);
		}
		
		c.add(new JScrollPane(
					new JTable(
						new ReportTableModel(this, rows, header))),
				"w 600, h 600, grow");
	}

	/**
	 * Appends one row. The values become the table columns in order.
	 */
	private void addRow(Object... values) {
		final Vector<Object> row = new Vector<Object>();
		CollectionUtils.addAll(row, values);
		rows.add(row);
	}
}
