/*
 * Computes report statistics for the selected files on a SwingWorker background thread, then opens
 * the report dialog on the event thread. computeStats walks the selection once, updates the shared
 * ReportStats and publishes each file, and process turns each published file into a progress step.
 * done fetches the result, shows the report unless the run was cancelled, and always closes the
 * progress dialog. The duration and format checkboxes of the creating dialog decide which optional
 * statistics are gathered.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.base.Pair;
import de.lanteno.base.PredicateFactory;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ReportWorker extends SwingWorker {

	final ReportStats stats = new ReportStats();
	
	/**
	 * Touched only in process, which SwingWorker runs on the event thread; it holds the number of
	 * files published so far.
	 */
	int processedCount = 0;
	
	final Selection items;
	final ProgressDialog progress;
	
	final CreateReportDialog dialog;
	
	ReportWorker(CreateReportDialog dialog, Selection items, ProgressDialog progress) {
		this.dialog = dialog;
		this.items = items;
		this.progress = progress;
	}
	
	protected ReportStats computeStats() {
		for (RegularFile file : (Selection<RegularFile>) items) {
			// check for cancellation
			if(progress.isCanceled()) {
				return null;
			}

			stats.itemCount += 1;
			stats.totalSize += file.getSize();
			
			// count types
			switch(file.getFileType().getCategory()) {
			case VIDEO:
				stats.videoCount += 1;
				break;
			case AUDIO:
				stats.audioCount += 1;
				break;
			case IMAGE:
				stats.imageCount += 1;
				break;
			default:
				break;
			}
			
			// Only video and audio files are opened as MediaContainer; images and other types
			// contribute only to the size and type counts.
			if(PredicateFactory.anyOf(new MediaType[] { MediaType.VIDEO, MediaType.AUDIO })
					.apply(file.getFileType().getCategory())) {
				stats.analyzedCount += 1;
				
				try {
					// get needed info
					final MediaContainer container = file.adaptTo(MediaContainer.class);

					if(dialog.durationBox.isSelected()) {
						final Timestamp2 duration = container.getStartTime();
						// Values outside the open range 0 to 356400000000 ticks are logged and
						// left out of totalDuration, though the file still counts in
						// analyzedCount.
						if(duration.ticks > 0 && duration.ticks < 356400000000L) {
							stats.totalDuration += duration.getSeconds();
						} else {
							dialog.action.logger.warn("ignoring invalid duration of " + duration + " for " + file);
						}
					}
					
					if(dialog.formatBox.isSelected()) {
						final VideoTrack videoTrack = container.getVideoTrack();

						if(videoTrack != null) {
							// video format statistic
							final Pair<ContainerFormat, VideoCodec> format = Pair.of(
									container.getFormat(), videoTrack.getCodecId());
							
							// video format count
							if (!stats.videoFormatCounts.containsKey(format)) {
								stats.videoFormatCounts.put(format, 1);
							} else {
								stats.videoFormatCounts.put(format, 1 + stats.videoFormatCounts.get(format));
							}
							
							// gather more video stats
							stats.videoFormatSection.count(container);
							stats.videoPixelFormatSection.count(container);
							
							stats.videoCodecSection.count(container);
							stats.frameRateSection.count(container);
							stats.pixelFormatSection.count(container);
							stats.resolutionSection.count(container);
							stats.aspectRatioSection.count(container);
						}
						
						// gather audio stats
						stats.channelLayoutSection.count(container);
						stats.audioCodecSection.count(container);
						// gather "other" stats
						stats.otherCodecsSection.count(container);
					}
				} catch(Exception e) { //NOSONAR
					dialog.action.logger.warn("Error extracting metadata for " + file + ": " + e.getMessage(), e);
					
					// count error, reset type count
					stats.errorCount += 1;
					
					switch(file.getFileType().getCategory()) {
					case VIDEO:
						stats.videoCount -= 1;
						break;
					case AUDIO:
						stats.audioCount -= 1;
						break;
					case IMAGE:
						stats.imageCount -= 1;
						break;
					default:
						break;
					}
				}
			}
			
			// One publish per file, failed files included; process adds each batch's size to
			// processedCount, which tracks the progress maximum of items.size().
			publish(file);
		}
		
		// compute average size
		stats.averageSize = (double)stats.totalSize / (double)items.size();

		// compute average duration if possible
		if(dialog.durationBox.isSelected()) {
			// The guard leaves averageDuration and averageBitRate at 0 when no file was analysed.
			// Otherwise averageDuration is totalDuration over analyzedCount, and averageBitRate is
			// averageSize times 8 over averageDuration, so 2,000,000 and 16 s give 1,000,000 per
			// second.
			if(stats.analyzedCount > 0) {
				stats.averageDuration = stats.totalDuration / stats.analyzedCount;
				stats.averageBitRate = (stats.averageSize * 8) / stats.averageDuration;
			}
		}
		
		// averageSize, computed above as totalSize over items.size(), is NaN for an empty
		// selection, since 0.0/0.0 is NaN in Java.
		return stats;
	}
	
	@Override
	protected void process(List list) {
		processedCount += list.size();
		progress.setProgress(processedCount);
	}
	
	@Override
	protected void done() {
		try {
			// get rethrows any failure of computeStats wrapped in an ExecutionException, which the
			// catch below shows through ErrorDialogs with its cause.
			ReportStats stats = (ReportStats) get();
			if(stats != null) {
				new ReportDialog(
						this,
						dialog.parentWindow,
						Resources.getString("ReportDialog.Title"),
						Dialog.ModalityType.APPLICATION_MODAL,
						new DialogOption[] { DialogOption.OK_BUTTON, DialogOption.RESIZABLE },
						stats
					).showAndGetResult();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			ErrorDialogs.showError(
					dialog.action.actionFactory,
					dialog.parentWindow,
					e.getCause());
		} finally {
			// finish runs on every path, cancellation and failure included, so the progress dialog
			// is closed each time.
			progress.finish();
		}
	}
	
	@Override
	protected Object doInBackground() {
		// Runs on the background thread; the null returned on cancellation reaches done through
		// get.
		return computeStats();
	}

}
