/*
 * Starts transcoding of the selected source items with one preset. After an empty-selection check,
 * it opens a progress dialog sized to the item count and hands itself, the items, the dialog and a
 * futures list to an UnsupportedFilesScanner, then calls execute(). Dependencies arrive through
 * fields marked @Primary and @Secondary, not through the constructor, so they must be filled
 * before actionPerformed runs; TranscodeActionModule reads window, item, itemConsumer and host
 * through the scanner. The static helpers merge several items' descriptive metadata onto one
 * timeline, and buildInhomogeneousReport turns an input analysis into a validation log.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.mediatool.browser.action.UnsupportedFilesScanner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.datastore.AppStorage;
import de.lanteno.core.feature.AppStore;
import de.lanteno.inject.Primary;
import de.lanteno.inject.Secondary;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.PlaybackChecker;
import de.lanteno.mediatool.transcoding.PresetSettings;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transcodes the selected items with a preset in a background worker
 * while a progress dialog is shown.
 */
public class TranscodeActionImpl extends AbstractAction implements TranscodeAction {
	/**
	 * This logger is static because the static mergeMetadata uses it.
	 */
	public static final Logger log = LoggerFactory.getLogger(TranscodeAction.class);
	
	@Primary
	private AppStore database;
	@Primary
	private PlaybackChecker mediaService;
	@Primary
	MediaMetadataCache sourceItems;
	@Primary
	public Transcoder mediaFile;
	@Primary
	private PresetManager formatProbe;
	@Primary
	private AppStorage registry;
	@Primary
	IndexControl preferences;
	@Ignored
	@Secondary
	public Window window;
	@Ignored
	@Secondary
	PresetSettings host;
	@Secondary
	protected SelectionModel<SourceItem> selectionSource;
	@Secondary
	public SwingApplication errorFactory;
    @Ignored
    @Secondary
	Consumer<Preset> itemConsumer;
	@Secondary
	public OutputMode actionHandler;
  	/**
  	 * The preset fixed at construction: its name becomes the action's label, and getPreset returns
  	 * it.
  	 */
  	final Preset item;

	public TranscodeActionImpl(@Secondary Preset presetItem) {
		super(presetItem.getName());
		item = presetItem;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only a null window is taken from the triggering event. Once set, it stays, so later
		// invocations reuse that same window.
		if(window == null) {
			window = EventWindows.getWindow(e);
		}
		Sequence<SourceItem> sources = selectionSource.selection();
		// A raw list, created before the empty check, that is passed to the scanner together with
		// the other arguments.
		ArrayList futures = Lists.newArrayList();
		// An empty selection shows an error message and returns before any dialog or scanner is
		// created.
		if(sources.isEmpty()) {
			JOptionPane.showMessageDialog(window,
					Resources.getText("TranscodingAction.MessageDialogs.NoSuitableFile.Message"),
					Resources.getText("TranscodingAction.MessageDialogs.NoSuitableFile.Title"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		ProgressDialog monitor = new ProgressDialog(window, Resources.getText("TranscodingAction.ProgressMonitor.Title"));
		// The progress maximum equals the item count; for example, 5 selected items give a maximum
		// of 5.
		monitor.setMaximum(sources.size());
		monitor.show();
		
		// The scanner gets this action, the items, the monitor and the futures list, and is
		// started with execute().
		new UnsupportedFilesScanner(this, sources, monitor, futures).execute();
	}
	
	@Override
	public Preset getPreset() {
		return item;
	}
	
	/**
	 * Merges the descriptive metadata of the given items into one.
	 */
	public static DescriptiveMetaData mergeMetadata(List<SourceItem> items) {
		// Fewer than two items throw IllegalArgumentException, because a single item has nothing
		// to merge with.
		Preconditions.checkArgument(items.size() >= 2, "At least two items required for merging descriptive metadata");
		DescriptiveMetaData target = new DescriptiveMetaData();
		// duration is the running offset: the summed length of all items merged so far, which
		// places each next item on the merged timeline.
		TimeValue duration = TimeValue.ZERO;
		for(SourceItem item : items) {
			RegularFile source = item.getItem();
			try {
				// If either adaptTo call fails or yields null, the exception is caught below. The
				// item is then logged and skipped, and duration does not grow for it.
				DescriptiveMetaData metadata = source.adaptTo(DescriptiveMetaData.class);
				TimeValue clipDuration = source.<MediaContainer>adaptTo(MediaContainer.class).getDuration();
				// Only the first item's rating is taken over
				if(item == items.get(0)) {
					// This compares by identity. If the first item fails, no rating is set at all
					// unless the same instance appears again later.
					target.setRating(metadata.getRating());
				}
				// The offset passed is the sum of the earlier clips. For example, clips of 10 s
				// and 20 s put the second clip's markers and subclip at +10 s.
				target = mergeInto(target, metadata, duration, clipDuration);
				// The offset advances only after a successful merge, so a skipped item adds
				// nothing to later offsets.
				duration = duration.plus(clipDuration);
			} catch(Exception e) {
				log.warn("Error retrieving metadata for item {}", source, e);
			}
		}
		return target;
	}

	/**
	 * Makes a "subclip" marker that starts at offset and lasts for duration, carrying the item's
	 * title and description. It marks where that item sits in the merged timeline.
	 */
	private static Marker buildSubclip(DescriptiveMetaData source, TimeValue offset, TimeValue duration) {
		return new MarkerBuilder(offset)
			.setTitle(source.getTitle())
			.setDescription(source.getDescription())
			.setDuration(duration)
			.setType("subclip")
			.build();
	}
	
	/**
	 * Each marker is rebuilt through a MarkerBuilder seeded from it, with its timestamp moved by
	 * offset. For example, a marker at 3 s with offset 10 s ends up at 13 s.
	 */
	private static List<Marker> retimeClips(List<Marker> markers, final TimeValue offset) {
		return markers.stream()
				.map(clip -> new MarkerBuilder(clip).setTimestamp(clip.getTimestamp().plus(offset)).build())
				.collect(Collectors.toList());
	}
	
	/**
	 * offset is where this source starts on the merged timeline, and duration is the source's own
	 * length. The caller passes the running total as offset and clipDuration as duration.
	 */
	private static DescriptiveMetaData mergeInto(DescriptiveMetaData target, DescriptiveMetaData offsetSource, TimeValue offset, TimeValue duration) {
		// Results are collected on a new DescriptiveMetaData built from target.
		DescriptiveMetaData result = new DescriptiveMetaData(target);
		retimeClips(offsetSource.getMarkers(), offset).forEach(result::addMarker);
		// A source with neither a title nor a description gets no subclip marker, only its own
		// shifted markers.
		if(offsetSource.getTitle() != null || offsetSource.getDescription() != null) {
			result.addMarker(buildSubclip(offsetSource, offset, duration));
		}
		// Each of the source's items is added to the result through addAll.
		offsetSource.getItems().forEach(result::addAll);
		return result;
	}
	
	/**
	 * Builds a report of inhomogeneous fields.
	 */
	public ValidationLog buildInhomogeneousReport(InputAnalysisResults analysis) {
    	// This local variable hides the static logger inside this method.
    	ValidationLog log = new ValidationLog();
    	// Each analysed property is added with a localized label and a severity. Most are errors,
    	// while the four colour properties (primaries, transfer characteristics, matrix and range)
    	// are warnings.
    	log.add(analysis.getVideoStreamCounts(), Resources.getText("ItemsInhomogeneousDialog.Labels.NumVideoStreams"), Severity.ERROR);
    	log.add(analysis.getVideoCodecs(), Resources.getText("Media.VideoCodec"), Severity.ERROR);
    	log.add(analysis.getVideoFourCCs(), Resources.getText("ItemsInhomogeneousDialog.Labels.VideoFourCC"), Severity.ERROR);
    	log.add(analysis.getVideoTimeBases(), Resources.getText("ItemsInhomogeneousDialog.Labels.VideoTimebase"), Severity.ERROR);
    	log.add(analysis.getResolutions(), Resources.getText("Media.Resolution"), Severity.ERROR);
    	log.add(analysis.getDisplayResolutions(), Resources.getText("Media.DisplayResolution"), Severity.ERROR);
    	log.add(analysis.getRotationAngles(), Resources.getText("Media.Rotation"), Severity.ERROR);
    	log.add(analysis.getPixelFormats(), Resources.getText("Media.PixelFormat"), Severity.ERROR);
    	log.add(analysis.getFrameRates(), Resources.getText("Media.FrameRate"), Severity.ERROR);
    	log.add(analysis.getScanTypes(), Resources.getText("Media.ScanType"), Severity.ERROR);
    	log.add(analysis.getColorPrimaries(), Resources.getText("Media.ColorPrimaries"), Severity.WARNING);
    	log.add(analysis.getTransferCharacteristics(), Resources.getText("Media.TransferCharacteristics"), Severity.WARNING);
    	log.add(analysis.getColorMatrices(), Resources.getText("Media.ColorMatrix"), Severity.WARNING);
    	log.add(analysis.getColorRanges(), Resources.getText("Media.ColorRange"), Severity.WARNING);
    	log.add(analysis.getCleanApertures(), Resources.getText("Media.CleanAperture"), Severity.ERROR);
    	log.add(analysis.getFieldOrders(), Resources.getText("Media.FieldOrder"), Severity.ERROR);
    	log.add(analysis.getAudioStreamCounts(), Resources.getText("ItemsInhomogeneousDialog.Labels.NumAudioStreams"), Severity.ERROR);
    	log.add(analysis.getAudioCodecs(), Resources.getText("Media.AudioCodec"), Severity.ERROR);
    	log.add(analysis.getAudioFourCCs(), Resources.getText("ItemsInhomogeneousDialog.Labels.AudioFourCC"), Severity.ERROR);
    	log.add(analysis.getAudioTimeBases(), Resources.getText("ItemsInhomogeneousDialog.Labels.AudioTimebase"), Severity.ERROR);
    	log.add(analysis.getSampleRates(), Resources.getText("Media.SampleRate"), Severity.ERROR);
    	log.add(analysis.getSampleFormats(), Resources.getText("Media.SampleFormat"), Severity.ERROR);
    	// Only the channel layout entry passes an extra false argument to add.
    	log.add(analysis.getChannelLayoutLists(), Resources.getText("Media.ChannelLayout"), Severity.ERROR, false);
    	log.add(analysis.getFramesPerPacket(), Resources.getText("Media.NumFramesPerPacket"), Severity.ERROR);
    	return log;
	}
}
