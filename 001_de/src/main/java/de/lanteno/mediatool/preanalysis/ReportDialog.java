package de.lanteno.mediatool.preanalysis;

import de.lanteno.content.ByteUnit;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the statistics of one report run as a read-only two-column table. The duration, metadata
 * and format rows appear only for the parts chosen in the create-report dialog; empty rows
 * separate the groups.
 */
class ReportDialog extends ButtonDialog<Void> {
  /**
   * One Vector per row, holding the description and the value, as DefaultTableModel expects.
   */
  final Vector rows = new Vector();
  final ReportWorker worker;
  final ReportStatistics stats;

  ReportDialog(ReportWorker worker, Window parent, String title, Dialog.ModalityType modality, ButtonType[] buttons,
      ReportStatistics stats) {
    super(parent, title, modality, buttons);
    this.worker = worker;
    this.stats = stats;
  }

  @Override
  protected void buildContent(Container content) {
    content.setLayout(new MigLayout("fill"));
    setMinimumSize(new Dimension(400, 400));

    final Vector header = new Vector();
    Collections.addAll(header, Resources.getText("ReportDialog.Columns.Description"),
        Resources.getText("ReportDialog.Columns.Value"));

    // Type rows with a zero count are left out; the item count is always shown.
    addRow(Resources.getText("ReportDialog.Labels.Items"), stats.itemCount);
    if (stats.videoCount > 0) {
      addRow(Resources.getText("ReportDialog.Labels.Videos"), stats.videoCount);
    }
    if (stats.audioCount > 0) {
      addRow(Resources.getText("ReportDialog.Labels.AudioFiles"), stats.audioCount);
    }
    if (stats.imageCount > 0) {
      addRow(Resources.getText("ReportDialog.Labels.Pictures"), stats.imageCount);
    }
    addRow("", "");
    if (stats.errorCount > 0) {
      addRow(Resources.getText("ReportDialog.Labels.FilesIgnoredDueToError"), stats.errorCount);
      addRow("", "");
    }

    addRow(Resources.getText("ReportDialog.Labels.TotalSize"), formatSize(stats.totalFileSize));
    addRow(Resources.getText("ReportDialog.Labels.AverageSize"), formatSize((long) stats.averageFileSize));

    if (worker.owner.durationBox.isSelected()) {
      addRow("", "");
      addRow(Resources.getText("ReportDialog.Labels.TotalDuration"), MediaFormats.formatDuration(stats.totalDuration));
      addRow(Resources.getText("ReportDialog.Labels.AverageDuration"), MediaFormats.formatDuration(stats.averageDuration));
      addRow(Resources.getText("ReportDialog.Labels.AverageBitRate"), MediaFormats.formatBitrate((long) stats.averageBitrate));
    }

    if (worker.owner.metadataBox.isSelected()) {
      addRow("", "");
      addRow(Resources.getText("ReportDialog.Labels.Subclips"), stats.subclipCount);
      addRow(Resources.getText("ReportDialog.Labels.SubclipDuration"), MediaFormats.formatDuration(stats.subclipDuration));
      addRow(Resources.getText("ReportDialog.Labels.DefaultClips"), stats.defaultClipCount);
      addRow(Resources.getText("ReportDialog.Labels.DefaultClipLength"), MediaFormats.formatDuration(stats.defaultClipLength));
    }

    if (worker.owner.formatDetailsBox.isSelected()) {
      // A section without counts adds no rows, but its spacer row is still added.
      ReportSection<?, ?>[] sections = {stats.videoFormatSection, stats.videoCodecSection,
          stats.videoPixelFormatSection, stats.audioCodecSection, stats.otherCodecsSection, stats.frameRateSection,
          stats.pixelFormatSection, stats.resolutionSection, stats.aspectRatioSection, stats.channelLayoutSection};
      for (ReportSection<?, ?> section : sections) {
        addRow("", "");
        section.addRows(rows);
      }
    }

    content.add(new JScrollPane(new JTable(new ReportTableModel(this, rows, header))), "w 600, h 600, grow");
  }

  private static String formatSize(long bytes) {
    return ByteUnit.forSize(bytes).format(bytes, 2);
  }

  private void addRow(Object... values) {
    final Vector row = new Vector();
    Collections.addAll(row, values);
    rows.add(row);
  }
}
