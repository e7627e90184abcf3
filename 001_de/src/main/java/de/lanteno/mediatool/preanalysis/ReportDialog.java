/*
 * Builds a read-only two-column table (description, value) that summarises a report statistics
 * object, and shows it inside a button dialog. The constructor only stores the worker and the
 * statistics. buildContent, which the ButtonDialog base calls, appends one Vector per row to the
 * shared rows field through addRow or through each statistics section's addRows, then wraps rows
 * and the header in a ReportTableModel. The checkboxes reached through worker.owner decide which
 * blocks appear, and blank rows separate the blocks.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.collect.CollectionUtils;
import de.lanteno.content.ByteUnit;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

class ReportDialog extends ButtonDialog<Void> {
	
	/**
	 * Row vectors in display order; the table model receives this same Vector, so every row must
	 * be added before the model is built at the end of buildContent.
	 */
	Vector rows = new Vector();
	
	final ReportStatistics stats;
	
	final ReportWorker worker;
	
	ReportDialog(ReportWorker worker, Window parent, String title,
			Dialog.ModalityType modalityType, ButtonType[] buttonOptions, ReportStatistics stats) {
		super(parent, title, modalityType, buttonOptions); 
		
		this.worker = worker;
		this.stats = stats;
	}

	@Override
	protected void buildContent(Container c) {
		// one fill table
		c.setLayout(new MigLayout("fill"));
		super.setMinimumSize(new Dimension(400, 400));
		
		// create data table
		final Vector header = new Vector();
		CollectionUtils.addAll(header, new String[] {
				Resources.getText("ReportDialog.Columns.Description"),
				Resources.getText("ReportDialog.Columns.Value") });

		// counts
		addRow(Resources.getText("ReportDialog.Labels.Items"), stats.itemCount);
		// Type counts appear only when non-zero, while the item count always shows; a selection of
		// 3 videos and 2 pictures yields rows for items, videos and pictures but none for audio.
		if(stats.videoCount > 0) {
			addRow(Resources.getText("ReportDialog.Labels.Videos"), stats.videoCount);
		}
		
		if(stats.audioCount > 0) {
			addRow(Resources.getText("ReportDialog.Labels.AudioFiles"), stats.audioCount);
		}
		
		if(stats.imageCount > 0) {
			addRow(Resources.getText("ReportDialog.Labels.Pictures"), stats.imageCount);
		}
			
		addRow("", "");
		
		// The error row and its trailing blank separator appear only when at least one file
		// failed.
		if(stats.errorCount > 0) {
			addRow(Resources.getText("ReportDialog.Labels.FilesIgnoredDueToError"), stats.errorCount);
			addRow("", "");
		}
		
		// size
		final ByteUnit sizeFormat = ByteUnit.forSize(stats.totalFileSize);
		
		addRow(Resources.getText("ReportDialog.Labels.TotalSize"),
				sizeFormat.format(stats.totalFileSize, 2));
		
		// ByteUnit.forSize picks the unit from the value and format prints it with 2 decimals; the
		// average is cast to long first, so an average of 1536.9 is formatted from 1536.
		final ByteUnit averageSizeFormat = ByteUnit.forSize((long)stats.averageFileSize);
		
		addRow(Resources.getText("ReportDialog.Labels.AverageSize"),
				averageSizeFormat.format((long)stats.averageFileSize, 2));
		
		// duration
		if(worker.owner.durationBox.isSelected()) {
			addRow("", "");
			
			addRow(Resources.getText("ReportDialog.Labels.TotalDuration"),
					MediaFormats.formatDuration(stats.totalDuration));
			
			addRow(Resources.getText("ReportDialog.Labels.AverageDuration"),
					MediaFormats.formatDuration(stats.averageDuration));
			
			addRow(Resources.getText("ReportDialog.Labels.AverageBitRate"),
					MediaFormats.formatBitrate((long)stats.averageBitrate));
		}
		
		// subclips and default clips, counted when the create dialog asked for metadata
		if(worker.owner.metadataBox.isSelected()) {
			addRow("", "");
			addRow(Resources.getText("ReportDialog.Labels.Subclips"), stats.subclipCount);
			addRow(Resources.getText("ReportDialog.Labels.SubclipDuration"), MediaFormats.formatDuration(stats.subclipDuration));
			addRow(Resources.getText("ReportDialog.Labels.DefaultClips"), stats.defaultClipCount);
			addRow(Resources.getText("ReportDialog.Labels.DefaultClipLength"), MediaFormats.formatDuration(stats.defaultClipLength));
		}
		
		// format details
		if(worker.owner.formatDetailsBox.isSelected()) {
			addRow("", "");
			// format
			stats.videoFormatSection.addRows(rows);
			
			addRow("", "");
			// video codec
			stats.videoCodecSection.addRows(rows);
			
			addRow("", "");
			// video pixel format
			stats.videoPixelFormatSection.addRows(rows);

			addRow("", "");
			// audio codec
			stats.audioCodecSection.addRows(rows);
		
			addRow("", "");
			// other codecs
			stats.otherCodecsSection.addRows(rows);
			
			addRow("", "");
			// frame rate
			stats.frameRateSection.addRows(rows);
			
			addRow("", "");
			// pixel format
			stats.pixelFormatSection.addRows(rows);

			addRow("", "");
			// resolution
			stats.resolutionSection.addRows(rows);
			
			addRow("", "");
			// aspect ratio
			stats.aspectRatioSection.addRows(rows);

			addRow("", "");
			// channel layout
			stats.channelLayoutSection.addRows(rows);
		}
		
		// The scroll pane asks for 600 by 600 and grows with the dialog, while the minimum size
		// set above keeps the dialog at least 400 by 400.
		c.add(new JScrollPane(
					new JTable(
						new ReportTableModel(this, rows, header))),
				"w 600, h 600, grow");
	}

	/**
	 * Wraps the values in a Vector, the row shape DefaultTableModel expects, and appends it to
	 * rows; ("", "") gives an empty separator line.
	 */
	private void addRow(Object... values) {
		final Vector<Object> row = new Vector<Object>();
		CollectionUtils.addAll(row, values);
		rows.add(row);
	}
}
