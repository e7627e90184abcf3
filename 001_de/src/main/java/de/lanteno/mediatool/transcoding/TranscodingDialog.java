/*
 * Edits a working copy of a transcoding preset for one or more source items, checks it against the
 * analyzed input media, and submits a transcoding batch. The constructor copies the preset and
 * sets up the naming contexts. run() binds the naming variables and creates the save actions.
 * shouldShow starts the input analysis and shows the dialog from its callback. buildContent then
 * builds the widgets, and every widget listener writes into workingPreset before calling
 * updateSummaryFor. That method resynchronizes the other widgets, the summaries, the readiness
 * check and the title, so run() must come before buildContent, whose first refresh uses the
 * properties and saveAction that run() creates. onOk finally turns the sources, with any trim
 * range, into a batch, and the renamer names each output.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.content.ResourceException;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Checks;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.NamePredicates;
import de.lanteno.base.Pair;
import de.lanteno.base.ThrowingTask;
import de.lanteno.base.TextUtils.AbbreviationPosition;
import de.lanteno.collect.CollectionUtils;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.math.MathUtil;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.media.components.transcode.EncoderEngine;
import de.lanteno.media.components.transcode.FrameConversionMode;
import de.lanteno.media.components.transcode.FrameRateOption;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.MuxerOption;
import de.lanteno.media.components.transcode.OutputResolver;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.ScanTypeOption;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.media.widgets.TimecodeField;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.GlobalIndexSettings;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.Navigator;
import de.lanteno.mediatool.navigator.TreeSelections;
import de.lanteno.mediatool.rename.FileNamingFactory;
import de.lanteno.mediatool.rename.FileNamingForm;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.util.PresetNames;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.Validations;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.ButtonEnablement;
import de.lanteno.swing.dialog.DialogOptions;
import de.lanteno.swing.dialog.FixedButtonEnablement;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscodingDialog extends ButtonDialog<Preset> implements ThrowingTask, ValueBinding, StatusReporter, ChangeListener2 {
	/**
	 * Turns a codec library into a display name, giving an empty string for null so that label
	 * code never has to handle a missing codec.
	 */
	static final Function<CodecNamedLibrary, String> sourceName = (codec) -> codec != null ? codec.getName() : "";

	/**
	 * One shared cog icon for the popup button that offers the save and save-as actions.
	 */
	private static final Icon COG_ICON = SwingResources.getIcon("cog", Size.REGULAR, ThemeConstants.LIGHT_GRAY);

	final SwingApplication application;
	final PresetManager presetManager;
	private final CustomConfigLoader configLoader;
	final Transcoder transcoder;

	private final PreviewComponents previewComponents;

	private final FileNamingFactory fileNamingFactory;

	private final ValidationContextFactory validationContextFactory;

	private final Renamer renamer;

	private final AudioSettingsDialogProvider audioSettingsProvider;

	private final DialogFactory dialogFactory;

	private final ContainerSettingsDialogProvider containerSettingsProvider;

	/**
	 * Metadata for each source item, passed unchanged to the transcoder when the batch is
	 * submitted.
	 */
	private final Map<SourceItem, DescriptiveMetaData> metadataByItem;

	/**
	 * Mutable copy of the constructor's iterable. Its size picks single or batch messages and
	 * naming contexts, and its first element supplies the trimming data, the size estimate and the
	 * default file name.
	 */
	final List<SourceItem> sourceItems;

	private final PresetSettings presetSettings;

	/**
	 * Editable copy of savedPreset that every widget and child dialog writes into; isPresetEdited
	 * compares it with savedPreset field by field to decide whether the preset counts as edited.
	 */
	Preset workingPreset;
	private final RenameSettings renameSettings;
	/**
	 * OK-button state computed by updateReadiness; buildContent later combines it with the naming
	 * form's own status, so both must allow OK.
	 */
	private final FixedButtonEnablement validationStatus = new FixedButtonEnablement();

	/**
	 * Observable naming variable for the whole preset; updatePreset re-sets it after each change
	 * so that filename previews depending on preset settings recompute.
	 */
	private SimpleObjectProperty<Preset> selectedPresetProperty;

	/**
	 * Observable naming variable for the output extension, refreshed from the preset by
	 * updateFormat.
	 */
	private SimpleStringProperty formatProperty;
	/**
	 * Baseline for edit detection and the source of the faststart value restored when switching
	 * back to a container that supports it; advancePreset replaces it.
	 */
	Preset savedPreset;
	/**
	 * Analysis results for the inputs. buildContent, the readiness checks and shouldShow's
	 * callback dereference it without a null check, so it must be set before they run.
	 */
	InputAnalysisResults mediaInfo;

	/**
	 * Starts true, so the first shouldShow call runs the input analysis and defers showing the
	 * dialog.
	 */
	boolean pendingCheck = true;
	Logger logger = LoggerFactory.getLogger(TranscodingDialog.class);
	private JLabel videoInfoLabel;
	private JLabel audioInfoLabel;
	private JLabel destinationInfoLabel;
	private JComboBox<MuxerOption> muxerCombo;
	private JButton videoEditButton;
	private JButton audioEditButton;

	private JButton muxerEditButton;

	private JComboBox<LimitMode> trimCombo;
	private Action saveAction;
	private Action saveAsAction;

	private JXTextField nameField;

	private ValidationMessage muxerStatus;
	private TimecodeField startField, endField;
	private JComponent[] rangeComponents;
	private JComboBox<ConversionMode> videoOption;
	private ValidationMessage videoStatus;
	private JComboBox<ConversionMode> audioOption;
	private ValidationMessage audioStatus;
	/**
	 * Option most recently deselected in the format combo; the listener restores it when the user
	 * cancels an incompatible format change.
	 */
	private MuxerOption selectedMuxer;
	/**
	 * Remembered video encoder, put back into the preset when the video row is switched to
	 * TRANSCODE again.
	 */
	private VideoEncoder videoTrack;
	/**
	 * Remembered audio encoder, refreshed whenever audio switches to COPY or DISCARD so that a
	 * later TRANSCODE can restore it.
	 */
	private AudioStream audioTrack;

	private JLabel trimLabel;

	boolean modified;
	private JLabel titleLabel;

	/**
	 * True only while the current container is MP4 or MOV. It decides whether faststart is cleared
	 * or restored and is passed to the container settings dialog.
	 */
	private boolean faststartSupported;

	@Inject
	public TranscodingDialog(Window owner, Preset preset, Iterable<SourceItem> sourceItems,
			Consumer<Preset> presetReceiver, PresetSettings presetSettings,
			SwingApplication application, PresetManager presetManager, CustomConfigLoader configLoader,
			Transcoder transcoder, FileNamingFactory fileNamingFactory, Renamer renamer,
			PreviewComponents previewComponents, ValidationContextFactory validationContextFactory,
			AudioSettingsDialogProvider audioSettingsProvider, DialogFactory dialogFactory,
			ContainerSettingsDialogProvider containerSettingsProvider, Map<SourceItem, DescriptiveMetaData> metadataByItem) {
		// Only Cancel and OK buttons; run() later relabels OK as the start action.
		super(owner, Resources.getText("TranscodingDialog.Title"), ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON);
		// A null settings object is replaced by defaults, so updateTrimFields and onOk can read
		// presetSettings.selected without a null check.
		this.presetSettings = presetSettings != null ? presetSettings : new PresetSettings();
		this.application = application;
		this.presetManager = presetManager;
		this.configLoader = configLoader;
		this.transcoder = transcoder;
		this.fileNamingFactory = fileNamingFactory;
		this.previewComponents = previewComponents;
		this.validationContextFactory = validationContextFactory;
		this.renamer = renamer;
		this.audioSettingsProvider = audioSettingsProvider;
		this.dialogFactory = dialogFactory;
		this.containerSettingsProvider = containerSettingsProvider;
		this.sourceItems = Lists.newArrayList(sourceItems);
		// The caller's preset is kept as the baseline and all edits go to a copy, which lets
		// isPresetEdited detect any difference between the two.
		this.savedPreset = preset;
		modified = false;
		workingPreset = preset.copy();
		faststartSupported = false;
		this.metadataByItem = metadataByItem;

		Set<VariableContext> contexts;
		// If any source item has a clip duration, the dialog is in subclip mode: the title
		// changes, and the naming pattern is offered the subclip transcoding context instead of
		// the plain transcoding one.
		if (hasSubclips()) {
			setTitle(Resources.getText("TranscodingDialog.Subclips.Title"));
			contexts = Sets.newHashSet(
					VariableContext.SUBCLIP_TRANSCODING, VariableContext.VIDEO
			);
		} else {
			contexts = Sets.newHashSet(VariableContext.TRANSCODING, VariableContext.VIDEO);
		}
		// Exactly one source item adds the SINGLE context; any other count, including zero, adds
		// MULTI.
		contexts.add(isSingleSource() ? VariableContext.SINGLE : VariableContext.MULTI);

		renameSettings = new RenameSettings(ImmutableSet.copyOf(contexts));
		// The drop-frame and zero-based timecode variables are fixed to the settings as read at
		// construction time; later setting changes do not reach this dialog's naming.
		renameSettings.addVariableBound(VariableDefinition.useDropFrame,
				new SimpleBooleanProperty(configLoader.getSettings().getBoolean("useDropFrame")));
		renameSettings.addVariableBound(VariableDefinition.useZeroBasedTimeCode,
				new SimpleBooleanProperty(configLoader.getSettings().getBoolean("zeroBasedTimeCode")));

		// The receiver is handed the working copy, not the saved preset, so it sees every edit
		// made in the dialog up to the next advancePreset.
		if (presetReceiver != null) {
			// receive preset out-parameter
			presetReceiver.accept(workingPreset);
		}
	}

	/**
	 * Binds the extension and preset naming variables, roots naming at the navigator's first
	 * selected resource, captures the current muxer option and encoders, and creates the save
	 * actions. These fields must exist before buildContent, because its first updateSummaryFor
	 * call reaches updateFormat, updatePreset and updateSaveEnabled.
	 */
	@Override
	public void run() {
		formatProperty = new SimpleStringProperty("");
		renameSettings.addVariableBound(VariableDefinition.extension, formatProperty);
		// Fills the new extension property right away so the first preview already shows the
		// preset's extension.
		updateFormat();

		selectedPresetProperty = new SimpleObjectProperty<>();
		renameSettings.addVariableBound(VariableDefinition.transcodingSettings, selectedPresetProperty);
		updatePreset();

		// The navigator selection is converted to media resources, and only the first entry is
		// used.
		List<?> resources = TreeSelections
				.toMediaList(application.getInjector().getInstance(Navigator.class).getSelectionModel().selection());
		// An empty selection throws here, before the dialog takes a base folder from it.
		Checks.checkNotEmpty(resources, "navigator selection must not be empty");

		// The cast requires the first selected resource to be a Folder; anything else ends in a
		// ClassCastException.
		renameSettings.setBaseFolder((Folder) resources.get(0));
		// Until buildContent adds the naming form's status, only the readiness state controls the
		// buttons.
		setButtonStates(validationStatus);
		selectedMuxer = findMuxer();
		videoTrack = workingPreset.videoEncoder().getValue();
		audioTrack = workingPreset.audioEncoder().getValue();
		saveAction = new SavePresetAction(this, Resources.getText("TranscodingDialog.Buttons.Save"));
		saveAsAction = new CancelAction(this, Resources.getText("TranscodingDialog.Buttons.SaveAs") + "...");
		setOkText(Resources.getText("TranscodingDialog.Buttons.Start"));
	}

	/**
	 * Returns the first option whose muxer and file extension both equal the working preset's. If
	 * the preset's extension is not offered by any option, the result is null.
	 */
	private MuxerOption findMuxer() {
		return muxerOptions().stream()
				.filter((option) -> option.getMuxer().equals(workingPreset.muxer().getValue())
						&& option.getFileExtension().equals(workingPreset.fileExtension().getValue()))
				.findFirst().orElse(null);
	}

	private void updateFormat() {
		formatProperty.setValue(workingPreset.fileExtension().getValue());
	}

	private void updatePreset() {
		selectedPresetProperty.setValue(workingPreset);
	}

	/**
	 * On the pending pass it returns false and starts the analysis. The callback then checks a
	 * custom audio mapping against the analyzed tracks and calls setVisible itself. If the user
	 * refuses to reset an incompatible mapping, the callback returns early and the dialog is never
	 * shown.
	 */
	@Override
	protected boolean shouldShow() {
		boolean pending = pendingCheck;
		if (pending) {
			runWithProgress(() -> {
				// Only a custom mapping that is actually set can conflict. Accepting the prompt
				// falls back to keeping the source layout and clears the mapping, so later checks
				// see no custom mapping.
				if (workingPreset.channelMapping().getValue().equals(ChannelMapping.CUSTOM_MAPPING)
						&& workingPreset.audioMapping().getValue() != null
						&& !isMappingCompatible(mediaInfo)) {
					if (JOptionPane.showConfirmDialog(getOwner(),
							Resources.getText("TranscodingDialog.MessageDialogs.IncompatibleAudioTrackHandling.Message"),
							Resources.getText("TranscodingDialog.MessageDialogs.IncompatibleAudioTrackHandling.Title"),
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
						return;
					}
					workingPreset.channelMapping().setValue(ChannelMapping.KEEP_LAYOUT);
					workingPreset.audioMapping().setValue(null);
				}
				setVisible(true);
			});
		}
		return !pending;
	}

	/**
	 * With a custom mapping, every channel reference must name a source track that exists and a
	 * channel index below that track's channel count. Example: with source layouts [(0, stereo)],
	 * a reference to track 0 channel 1 passes, while track 0 channel 2 or track 1 fails. Missing
	 * layout data counts as incompatible, and any other mapping mode is always compatible.
	 */
	private boolean isMappingCompatible(InputAnalysisResults inputs) {
		if (ChannelMapping.CUSTOM_MAPPING.equals(workingPreset.channelMapping().getValue())) {
			List<Pair<Integer, ChannelLayout>> source = inputs.getSourceChannelLayouts();
			if (source == null) {
				return false;
			}
			AudioMapping audioMapping = workingPreset.audioMapping().getValue();
			for (ChannelSet output : audioMapping.getChannels()) {
				for (ChannelRef mapping : output.getChannels()) {
					boolean incompatible = source.stream()
							.noneMatch(item -> mapping.getInTrack() == item.first
							&& mapping.getInChannel() < item.second.getChannelCount());
					if (incompatible) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Shows a progress dialog and runs the analysis in a background worker, which receives this
	 * dialog, the monitor and the callback to run afterwards.
	 */
	private void runWithProgress(Runnable postProcessor) {
		ProgressDialog progressMonitor = new ProgressDialog(getOwner(), Resources.getText("TranscodingDialog.ProgressMonitor.AnalyzeInput"));
		progressMonitor.show();
		new PresetAnalysisWorker(this, progressMonitor, postProcessor).execute();
	}

	private boolean isSingleSource() {
		return sourceItems.size() == 1;
	}

	private boolean hasSubclips() {
		return sourceItems.stream().anyMatch(SourceItem::hasClipDuration);
	}

	/**
	 * Reports true when a changed frame rate, with a conversion mode other than CONFORM, BLEND or
	 * AUTOMATIC, maps some source rate to a target rate by a non-integer factor. It is false when
	 * the rate follows the source or the input has no video.
	 */
	private boolean hasBadFrameRateConversion() {
		if (workingPreset.frameRateOption().getValue() != FrameRateOption.LIKE_SOURCE && mediaInfo.containsVideo()) {
			if (workingPreset.frameConversion().getValue() == FrameConversionMode.CONFORM
					|| workingPreset.frameConversion().getValue() == FrameConversionMode.BLEND
					|| workingPreset.frameConversion().getValue() == FrameConversionMode.AUTOMATIC) {
				return false;
			}

			ScanTypeOption scanType = workingPreset.scanType().getValue();
			boolean result = false;
			Set<FrameRate> sourceFrameRates = mediaInfo.getFrameRates();
			for (FrameRate sourceRate : sourceFrameRates) {
				// The rate option resolves the target per source rate, so a batch with mixed
				// source rates is checked pair by pair.
				FrameRate targetRate = workingPreset.frameRateOption().resolve(sourceRate);

				// A pair is skipped when the rates match within 0.00006, or when an interlaced
				// scan type meets an interlaced-family target and a progressive source. Because &&
				// binds tighter than ||, the three scan-type conditions form one group.
				if (MathUtil.withinTolerance(targetRate.doubleValue(), sourceRate.doubleValue(), 0.00006)
						|| Sets.newHashSet(
								ScanTypeOption.INTERLACED_BOTTOM_FIELD_FIRST,
								ScanTypeOption.INTERLACED_TOP_FIELD_FIRST
						).contains(scanType)
						&& targetRate.getFamily().equals(FrameRate.INTERLACED_FAMILY)
						&& (sourceRate.getFamily().equals(FrameRate.PROGRESSIVE_FAMILY) || sourceRate.equals(FrameRate.PROGRESSIVE_RATE))
				) {
					continue;
				}

				// The factor is the source rate divided by the target rate, then divided by the
				// gcd of the two denominators. Example: 50/1 to 25/1 gives 2, an integer, so it
				// passes. 30/1 to 25/1 gives 6/5 = 1.2, whose integer value is more than 0.0002
				// away from 1.2, so the result is true.
				IntRational rate = sourceRate.multiply(targetRate.invert());

				IntRational factor = rate.multiply(IntRational.of(1, (int) MathUtil.gcd(sourceRate.getDenominator(), targetRate.getDenominator())));
				logger.trace("frame rate conversion {} -> {}", sourceRate, targetRate);
				if (!MathUtil.withinTolerance(factor.intValue(), factor.doubleValue(), 0.0002)) {
					logger.debug("bad frame rate conversion of factor {}", factor);
					result = true;
					// The first bad pair decides the result; the remaining source rates are not
					// checked.
					break;
				}
			}
			return result;
		} else {
			return false;
		}
	}

	/**
	 * Adds the localized edited suffix when the working preset differs from the saved one. The
	 * endsWith check keeps the suffix from being added twice when the formatted name already ends
	 * with it.
	 */
	private String buildTitle() {
		String name = Resources.formatText("TranscodingDialog.Settings.Labels.Preset", savedPreset.getName());
		String label = " (" + Resources.getText("EditedSuffix") + ")";
		if (isPresetEdited() && !name.endsWith(label)) {
			name += label;
		}
		return name;
	}

	final void refreshTitle() {
		titleLabel.setText(buildTitle());
	}

	/**
	 * Starts from the preset's own readiness and clears both track messages. It then checks the
	 * current container against copied source codecs or chosen encoders, checks PCM output against
	 * discrete channel layouts, and checks the frame rate conversion. Every error sets allValid to
	 * false, which disables OK. A bad frame rate only adds a warning.
	 */
	private void updateReadiness() {
		boolean allValid = workingPreset.isReady();

		// reset messages
		videoStatus.clear();
		audioStatus.clear();


		{
			MediaOption outputFormat = workingPreset.muxer().getValue();
			if (outputFormat != null) {
				// When copying video, every analyzed source video codec must be in the container's
				// arguments collection; if that collection is null, the check is skipped.
				if (workingPreset.copyVideo().getValue() && outputFormat.getArguments() != null) {
					// check input streams
					Set<VideoCodec> videoFrames = mediaInfo.getVideoCodecs();
					if (!videoFrames.stream().allMatch((codec) -> outputFormat.getArguments().contains(codec))) {
						String errorMessage;
						// One source item names its codec in the message, while a batch only names
						// the container type.
						if (sourceItems.size() == 1) {
							errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedVideoCodec.Single",
									mediaInfo.getSourceVideoCodec().getName(), outputFormat.getType().getDescription());
						} else {
							errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedVideoCodec.Batch",
									outputFormat.getType().getDescription());
						}
						allValid = false;
						videoStatus.error(errorMessage);
					}
				} else if (workingPreset.videoEncoder().getValue() != null && outputFormat.getOptions() != null && !outputFormat.getOptions().contains(workingPreset.videoEncoder().getValue().getCodec())) {
					allValid = false;
					String errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedVideoCodec.Single",
							workingPreset.videoEncoder().getValue().getCodec().getName(), outputFormat.getType().getDescription());
					videoStatus.error(errorMessage);
				}

				if (workingPreset.copyAudio().getValue() && outputFormat.getFlags() != null) {
					Set<StreamCodec> streamSets = mediaInfo.getAudioCodecs();
					// With layout mapping on, each source audio codec is replaced by its mapped
					// family when one exists. The compatibility test then sees the codec that will
					// actually be written rather than the source codec.
					if (workingPreset.mapAudioLayouts().getValue()) {
						streamSets = streamSets.stream()
								.map((streamSet) -> {
											StreamCodec mapped = OutputResolver.mapCodecFamily(streamSet);
											return mapped != null ? mapped : streamSet;
										}
								)
								.collect(Collectors.toSet());
					}

					if (!streamSets.stream()
							.allMatch((c) -> outputFormat.getFlags().contains(c))
					) {
						String errorMessage;
						if (sourceItems.size() == 1) {
							errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedAudioCodec.Single",
									mediaInfo.getSourceAudioCodec().getName(), outputFormat.getType().getDescription());
						} else {
							errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedAudioCodec.Batch",
									outputFormat.getType().getDescription());
						}
						allValid = false;
						audioStatus.error(errorMessage);
					}
				} else if (workingPreset.audioEncoder().getValue() != null && outputFormat.getOptions() != null && !outputFormat.getOptions().contains(workingPreset.audioEncoder().getValue().getCodec())) {
					allValid = false;
					String errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedAudioCodec.Single",
							workingPreset.audioEncoder().getValue().getCodec().getName(), outputFormat.getType().getDescription());
					audioStatus.error(errorMessage);
				}

				// check PCM restrictions
				if (!workingPreset.disableAudio().getValue() && workingPreset.audioEncoder().getValue() != null && StreamCodec.PCM.equals(workingPreset.audioEncoder().getValue().getCodec())) {
					List<ChannelLayout> unsupportedLayouts = Lists.newArrayList();
					Set<List<Pair<Integer, ChannelLayout>>> streamSets = mediaInfo.getChannelLayoutLists();
					switch (workingPreset.channelMapping().getValue()) {
					case KEEP_LAYOUT:
						// collect all layouts with discrete channels
						unsupportedLayouts.addAll(streamSets.stream()
								.flatMap((set) -> set.stream().map((pair) -> pair.second))
								.filter((l) -> l.getChannelTypes().stream().anyMatch(ChannelType.DISCRETE::equals))
								.collect(Collectors.toSet()));
						break;
					case KEEP_FIRST_TRACK_ONLY: {
						// restrict to first out of each stream set
						unsupportedLayouts.addAll(streamSets.stream()
								.flatMap((set) -> set.stream().sorted(Comparator.comparing((input) -> input.first)).limit(1).map((pair) -> pair.second))
								.filter((l) -> l.getChannelTypes().stream().anyMatch(ChannelType.DISCRETE::equals))
								.collect(Collectors.toSet()));
						break;
					}
					default:
					}

					boolean conflict = !unsupportedLayouts.isEmpty();
					if (conflict) {
						String errorMessage;
						if (sourceItems.size() == 1) {
							// The single-source message names only the first collected layout,
							// even when several are unsupported.
							errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedSourceAudioChannelLayout.Single",
									unsupportedLayouts.get(0).getName(), StreamCodec.PCM.getName());
						}
						else {
							errorMessage = Resources.formatText("TranscodingDialog.Warnings.UnsupportedSourceAudioChannelLayout.Batch",
									StreamCodec.PCM.getName());
						}

						allValid = false;
						audioStatus.error(errorMessage);
					}
				}
			}

			if (workingPreset.trimMode().getValue() != LimitMode.NONE && workingPreset.copyVideo().getValue() && mediaInfo.getSourceVideoCodec() != null && !mediaInfo.getSourceVideoCodec().isLossless()) {
			}

			// Only checked when video has no error yet; it adds a warning and leaves allValid
			// unchanged, so OK stays enabled.
			if (videoStatus.isValid() && hasBadFrameRateConversion()) {
				String message = Resources.getText("TranscodingDialog.Warnings.BadFrameRateConversion");
				videoStatus.warn(message);
			}
		}
		logger.debug("ready check says: {}", allValid);
		validationStatus.setOkEnabled(allValid);
		updateSaveEnabled();
	}

	final void updateSaveEnabled() {
		// Save is enabled only when the working preset differs from the baseline and the baseline
		// itself is valid.
		saveAction.setEnabled(isPresetEdited() && savedPreset.isValid());
	}

	/**
	 * Lays out the destination naming form, the preset title with its save menu, and then rows for
	 * format, video, audio and trimming, each with a combo, a summary label and an edit button.
	 * The video and audio rows exist only when the inputs contain that stream type; otherwise a
	 * detached ValidationMessage stands in, so updateReadiness can still clear and query it.
	 */
	@Override
	protected void buildContent(Container container) {
		container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(12)));

		JLabel destinationLabel = new JLabel(Resources.getText("TranscodingDialog.Destinations.Labels.Destination"));
		container.add(destinationLabel, new CC().wrap(String.valueOf(LayoutConstants.GAP_Y + 1)).span());
		container.add(new JSeparator(), new CC().wrap().span().growX().gapBottom(String.valueOf(LayoutConstants.PANEL_GAP)));

		// shift1 starts a new right-aligned label row over two cells; shift2 lets the following
		// combo grow across two cells.
		CC shift1 = UI.rightAlignConstraints().span(2).newline();
		CC shift2 = new CC().growX().span(2);

		DialogOptions localStatus = new DialogOptions();

		FileNamingForm namingForm = previewComponents.create().setInputFiles(sourceItems)
				.setSettings(renameSettings).setOptions(localStatus).setFileSupplier(this::getResult).create();
		container.add(namingForm, "span");
		// When the naming preview turns off, readiness is recomputed and the OK state refreshed.
		namingForm.previewEnabledProperty().addListener((observableValue, prev, cur) -> {
			if (!cur) {
				updateReadiness();
			}
		});
		// From here on, OK needs both the preset readiness and the naming form's own status.
		setButtonStates(ButtonEnablement.and(validationStatus, localStatus));
		ObservableValue<Boolean> validation = namingForm.previewEnabledProperty();

		titleLabel = new JLabel(buildTitle());
		container.add(titleLabel, "span, split, newline " + (LayoutConstants.PANEL_GAP + LayoutConstants.GAP_Y + 5));
		// The callback clears the menu before adding the two actions, so repeated calls never
		// produce duplicate entries.
		container.add(new PopupButton(COG_ICON, true, (menu) -> {
			menu.removeAll();
			menu.add(saveAction);
			menu.add(saveAsAction);
		}).getComponent(), "gaptop 2");
		container.add(new JSeparator(), "span, newline 0, growx, gapbottom " + LayoutConstants.PANEL_GAP);

		JLabel fileFormatLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.Settings.Labels.FileFormat"));
		container.add(fileFormatLabel, shift1);
		muxerCombo = new JComboBox<>(new SelectableListModel<>(muxerOptions()));
		ComboBoxSupport.setDefaultPlaceholder(muxerCombo);
		// An option whose extension equals the muxer's first alias shows the localized muxer name;
		// any other option shows its extension in upper case, so "m4v" on an "mp4" muxer reads
		// "M4V". Locale.ENGLISH keeps the case mapping independent of the user's locale.
		ComboBoxSupport.setLabelFunction(muxerCombo, (option) -> {
			if (option == null) {
				return "";
			}
			MediaOption muxer = option.getMuxer();
			if (muxer.getAliases().get(0).equals(option.getFileExtension())) {
				return Resources.getText("Muxers." + muxer.getName());
			} else {
				return option.getFileExtension().toUpperCase(Locale.ENGLISH);
			}
		});
		muxerCombo.setEnabled(workingPreset.muxer().isEnabled());
		muxerCombo.setSelectedItem(findMuxer());
		faststartSupported = NamePredicates.oneOf(ContainerFormats.mp4Format, ContainerFormats.movFormat).apply(workingPreset.muxer().getValue());
		muxerCombo.addItemListener((event) -> {
			// Swing sends DESELECTED for the old item before SELECTED for the new one. Recording
			// the old option here is what lets the cancel branch below restore it.
			if (event.getStateChange() != ItemEvent.SELECTED) {
				logger.debug("deselected muxer option {}", event.getItem());
				selectedMuxer = (MuxerOption) event.getItem();
				return;
			}
			MuxerOption muxerOption = (MuxerOption) muxerCombo.getSelectedItem();
			MediaOption newMuxer = muxerOption.getMuxer();
			// A video encoder that the new container does not accept triggers a confirmation. On
			// cancel, the old option is restored later through invokeLater instead of inside this
			// selection event, and the preset stays untouched.
			if (workingPreset.videoEncoder().getValue() != null && newMuxer.getOptions() != null && !newMuxer.getOptions().contains(workingPreset.videoEncoder().getValue().getCodec())) {
				if (JOptionPane.showConfirmDialog(this, Resources.getText("TranscodingDialog.Settings.Warnings.FormatNotSupported"), Resources.getText("TranscodingDialog.Settings.Warnings.FormatIncompatibility"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
					SwingUtilities.invokeLater(() -> muxerCombo.setSelectedItem(selectedMuxer));
					return;
				}
			}

			logger.debug("muxer changed to {}, event {}", muxerOption, event);
			workingPreset.muxer().setValue(newMuxer);
			workingPreset.fileExtension().setValue(muxerOption.getFileExtension());

			// A container without a video or audio media type turns that track off in the preset;
			// updateSummaryFor then moves the matching combo to DISCARD.
			if (!newMuxer.getType().getMediaTypes().contains(MediaType.VIDEO)) {
				logger.debug("suppressing video");
				workingPreset.disableVideo().setValue(true);
			}
			if (!newMuxer.getType().getMediaTypes().contains(MediaType.AUDIO)) {
				logger.debug("suppressing audio");
				workingPreset.disableAudio().setValue(true);
			}
			faststartSupported = NamePredicates.oneOf(ContainerFormats.mp4Format, ContainerFormats.movFormat).apply(newMuxer);
			logger.debug("muxer supports faststart: {}", faststartSupported);
			// Faststart is cleared for containers other than MP4 and MOV; returning to one of them
			// restores the value from the saved preset.
			if (!faststartSupported) {
				workingPreset.faststart().setValue(false);
			} else {
				workingPreset.faststart().setValue(savedPreset.faststart().getValue());
			}
			// Passing the format combo as the trigger keeps updateSummaryFor from resetting the
			// selection that just fired this event.
			updateSummaryFor(muxerCombo);
		});
		container.add(muxerCombo, shift2);
		destinationInfoLabel = new JLabel();
		container.add(destinationInfoLabel, "span 6, wmax pref");

		muxerEditButton = new JButton(Resources.getText("TranscodingDialog.Settings.Buttons.Edit"));
		// Opens the container settings with the analysis results and the working preset. The
		// refresh options get the faststart flag and whether the current muxer is MP4 or MOV, and
		// this dialog receives change callbacks.
		muxerEditButton.addActionListener((event) -> containerSettingsProvider.createBuilder()
				.setOwner(this)
				.setMediaInfo(mediaInfo)
				.setSettings(workingPreset)
				.setRefreshListener(new StreamCopyOptions()
						.setCopyVideo(faststartSupported)
						.setCopyAudio(workingPreset.muxer().getValue().equals(ContainerFormats.mp4Format) || workingPreset.muxer().getValue().equals(ContainerFormats.movFormat))
				)
				.setChangeListener(this)
				.create()
				.show()
		);
		container.add(muxerEditButton, "span 2");

		if (mediaInfo.containsVideo()) {
			JLabel videoOptionLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.Settings.Labels.Video"));
			container.add(videoOptionLabel, shift1);
			videoOption = new JComboBox<>(new SelectableListModel<>(ConversionMode.values()));
			videoOption.setName("videoProcessingOption");
			ComboBoxSupport.setDefaultPlaceholder(videoOption);
			ComboBoxSupport.setLabelFunction(videoOption, (mode) -> mode == null ? "" : Resources.getText("TrackProcessingOption." + mode));
			videoOption.setEnabled(workingPreset.disableVideo().isEnabled() && workingPreset.copyAudio().isEnabled());
			// update config button visibility
			videoOption.addItemListener((event) -> {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					ConversionMode newValue = (ConversionMode) videoOption.getSelectedItem();
					// With the PIPELINE engine, the edit button is visible for TRANSCODE and COPY;
					// with other engines, only for TRANSCODE.
					videoEditButton.setVisible(workingPreset.encoderEngine().getValue() == EncoderEngine.PIPELINE ?
							Sets.newHashSet(ConversionMode.TRANSCODE, ConversionMode.COPY).contains(newValue)
							: newValue == ConversionMode.TRANSCODE);
					switch (newValue) {
					case TRANSCODE:
						workingPreset.disableVideo().setValue(false);
						workingPreset.copyVideo().setValue(false);
						// TRANSCODE restores the remembered encoder. Without one, it takes the
						// first available encoder whose codec equals the source video codec, and
						// it leaves the encoder unchanged when none matches.
						if (videoTrack != null) {
							workingPreset.videoEncoder().setValue(videoTrack);
							this.updateSummaryFor(videoOption);
						} else if (mediaInfo.getSourceVideoCodec() != null) {
							// transcode to the source video codec
							VideoEncoder encoder = Iterables.find(transcoder.getVideoEncoders(), (candidate) ->
											isVideoEncoderFor(candidate), null);
							if (encoder != null) {
								workingPreset.videoEncoder().setValue(encoder);
								this.updateSummaryFor(videoOption);
							}
						}
						break;
					case COPY:
						workingPreset.disableVideo().setValue(false);
						workingPreset.copyVideo().setValue(true);
						break;
					case DISCARD:
						workingPreset.disableVideo().setValue(true);
						workingPreset.copyVideo().setValue(false);
						break;
					default:
					}
					updateSummaryFor(videoOption);
				}
			});
			videoInfoLabel = new JLabel();
			videoEditButton = new JButton(Resources.getText("TranscodingDialog.Settings.Buttons.Edit"));
			// The video settings dialog gets this dialog as binding, the analysis results and the
			// working preset, plus a toggle state that is enabled only while COPY is selected.
			videoEditButton.addActionListener((event) -> dialogFactory.create().withBinding(this)
					.withOwner(this).withToggleState(new ToggleState().setEnabled(videoOption.getSelectedItem() == ConversionMode.COPY))
					.withOptions(mediaInfo).withFilter(workingPreset).create().show());
			videoStatus = new ValidationMessage(videoOption, videoOptionLabel);
			container.add(videoOption, shift2);
			container.add(videoInfoLabel, "span 6, wmax pref");
			container.add(videoEditButton, "span 2");
		} else {
			videoStatus = new ValidationMessage();
		}

		if (mediaInfo.containsAudio()) {
			JLabel audioOptionLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.Settings.Labels.Audio"));
			container.add(audioOptionLabel, shift1);
			audioOption = new JComboBox<>(new SelectableListModel<>(ConversionMode.values()));
			audioOption.setName("audioProcessingOption");
			ComboBoxSupport.setDefaultPlaceholder(audioOption);
			ComboBoxSupport.setLabelFunction(audioOption, (mode) -> mode == null ? "" : Resources.getText("TrackProcessingOption." + mode));
			container.add(audioOption, shift2);
			audioOption.setEnabled(workingPreset.disableAudio().isEnabled() && workingPreset.copyAudio().isEnabled());
			// update config button visibility
			audioOption.addItemListener((event) -> {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// The audio edit button is visible only for TRANSCODE.
					audioEditButton.setVisible(NamePredicates.oneOf(ConversionMode.TRANSCODE).apply((ConversionMode) audioOption.getSelectedItem()));
					ConversionMode newValue = (ConversionMode) event.getItem();
					switch (newValue) {
					case TRANSCODE:
						workingPreset.disableAudio().setValue(false);
						workingPreset.copyAudio().setValue(false);
						// TRANSCODE restores the remembered audio encoder. Without one, AAC is
						// chosen only for Matroska or MP4, and other containers keep the current
						// encoder.
						if (audioTrack != null) {
							workingPreset.audioEncoder().setValue(audioTrack);
							this.updateSummaryFor(audioOption);
						} else if (Sets.newHashSet(ContainerFormats.matroskaFormat, ContainerFormats.mp4Format).contains(workingPreset.muxer().getValue())) {
							workingPreset.audioEncoder().setValue(CodecRegistry.aacAudioCodec);
						}
						break;
					case COPY:
						// COPY and DISCARD remember the current encoder before changing the flags,
						// so switching back to TRANSCODE restores it.
						if (workingPreset.audioEncoder().getValue() != null) {
							audioTrack = workingPreset.audioEncoder().getValue();
						}
						workingPreset.disableAudio().setValue(false);
						workingPreset.copyAudio().setValue(true);
						break;
					case DISCARD:
						if (workingPreset.audioEncoder().getValue() != null) {
							audioTrack = workingPreset.audioEncoder().getValue();
						}
						workingPreset.disableAudio().setValue(true);
						workingPreset.copyAudio().setValue(false);
						break;
					default:
					}
					updateSummaryFor(videoOption);
				}
			});
			audioStatus = new ValidationMessage(audioOption, audioOptionLabel);

			audioInfoLabel = new JLabel();
			container.add(audioInfoLabel, "span 6, wmax pref");
			audioEditButton = new JButton(Resources.getText("TranscodingDialog.Settings.Buttons.Edit"));
			audioEditButton.addActionListener((event) -> {
				// The audio settings dialog reports status back to this dialog; its flag marks
				// audio as disabled while COPY is selected.
				audioSettingsProvider.createBuilder()
						.setStatusHandler(this)
						.setOwner(this).setFlags(new AudioDisabledFlag().setAudioDisabled(audioOption.getSelectedItem() == ConversionMode.COPY))
						.setAudioInfo(mediaInfo).setSettings(workingPreset).create().show();
			});
			container.add(audioEditButton, "span 2");
		} else {
			audioStatus = new ValidationMessage();
		}


		// ----------------
		// trimming caption
		trimLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.Settings.Labels.Trimming"));
		container.add(trimLabel, shift1);
		trimCombo = new JComboBox<>(new SelectableListModel<>(LimitMode.values()));
		ComboBoxSupport.setLabelFunction(trimCombo,
				(mode) -> mode == null ? "" : Resources.getText("TrimModePresets." + mode));
		// Starts at NONE; the last updateSummaryFor in this method then moves it to the preset's
		// trim mode.
		trimCombo.setSelectedItem(LimitMode.NONE);

		// The time base comes from the source frame rate, or the default when no rate is known. A
		// source timecode then overrides the time base and gives the start offset, following the
		// zero-based timecode setting.
		TimeBase timeBase = mediaInfo.getSourceFrameRate() != null
				? TimeBase.of(mediaInfo.getSourceFrameRate().getTimeBase())
				: StartTimes.DEFAULT_TIME_BASE;

		long startTicks = 0;
		Timecode sourceTimecode = mediaInfo.getSourceTimecode();
		if (sourceTimecode != null) {
			startTicks = StartTimes.computeStartTime(sourceTimecode.getTimebase(), sourceTimecode, configLoader.getSettings().getBoolean("zeroBasedTimeCode"));
			timeBase = sourceTimecode.getTimebase();
		}

		boolean useDropFrame = configLoader.getSettings().getBoolean("useDropFrame");
		// The shortest input duration is converted from milliseconds, so the trim fields stay
		// within the shortest item of a batch. For example, 10000 ms at a 1/25 time base gives 250
		// ticks.
		long shortestInputTicks = timeBase.secondsToTicks(mediaInfo.getMinDuration() / 1000.0);

		startField = new TimecodeField(startTicks, 0, timeBase, 0, shortestInputTicks - 1, useDropFrame);

		JLabel startTcLabel = new JLabel(Resources.getText("TranscodingDialog.Settings.Trimming.Labels.Start"));
		JLabel endTcLabel = new JLabel(Resources.getText("TranscodingDialog.Settings.Trimming.Labels.End"));
		endField = new TimecodeField(startTicks, shortestInputTicks, timeBase, 0, shortestInputTicks, useDropFrame);

		rangeComponents = new JComponent[]{startField, endField, startTcLabel, endTcLabel};
		// The range fields and their labels stay hidden until a trim mode other than NONE is
		// chosen.
		ComponentUtils.setVisibleAll(false, rangeComponents);

		trimCombo.addItemListener((event) -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				logger.debug("selected trim mode {}", trimCombo.getSelectedItem());
				workingPreset.trimMode().setValue((LimitMode) trimCombo.getSelectedItem());
				// Any mode other than NONE shows the range components; updateTrimFields then
				// refines visibility, enablement and values.
				ComponentUtils.setVisibleAll(LimitMode.NONE != workingPreset.trimMode().getValue(),
						rangeComponents);
				updateTrimFields();
				updateSummaryFor(trimCombo);
			}
		});

		container.add(trimCombo, shift2);
		container.add(startTcLabel, "span 6, split");
		container.add(startField, "wmin p");
		container.add(endTcLabel, "gapleft " + LayoutConstants.ROW_GAP);
		container.add(endField, "wmin p");

		// The panel lists the audio and video messages and follows the naming form's preview
		// state.
		ValidationPanel validationPanel = validationContextFactory.createModule()
				.setUpdating(validation)
				.setMessages(Validations.list(audioStatus, videoStatus))
				.create();
		container.add(validationPanel, "newline, skip 2, span, gaptop " + LayoutConstants.TAB_GAP);

		// A null trigger makes updateSummaryFor resync every widget from the preset, including the
		// trim combo.
		updateSummaryFor(null);
	}

	/**
	 * Uses the preset's own option list when it has one; otherwise it builds one option per muxer
	 * the transcoder offers.
	 */
	private List<MuxerOption> muxerOptions() {
		if (workingPreset.muxerOptions().isEmpty()) {
			return transcoder.getMuxers().stream()
					.map(MuxerOption::new)
					.collect(Collectors.toList());
		}
		else {
			return workingPreset.muxerOptions();
		}
	}

	/**
	 * Builds the base name of the first source plus the preset label and extension. For example,
	 * "clip.mov" with label "Proxy" and extension "mp4" gives "clip-Proxy.mp4".
	 */
	private String defaultFileName() {
		File f = FileUtils.fromResource((FsNode) sourceItems.get(0).getItem());
		String ext = workingPreset.fileExtension().getValue();
		return (FileUtils.removeExtension(f.getName()) + "-" + PresetNames.presetLabel(workingPreset) + "." + ext);
	}

	/**
	 * Central refresh after any change. It pushes the extension and preset into the naming
	 * variables and rewrites the three summaries, cut to 80 characters at the end. It then derives
	 * each combo's selection from the preset's disable and copy flags, recomputes readiness and
	 * refreshes the title. The triggering widget is skipped so its listener is not fired again by
	 * its own change; setting another combo can fire that combo's listener, which calls back here
	 * with that combo as trigger.
	 */
	private void updateSummaryFor(Object item) {
		logger.debug("updating UI, trigger: {}", item);
		updateFormat();
		updatePreset();

		// update all fields except the triggering one
		if (item != muxerCombo) {
			muxerCombo.setSelectedItem(workingPreset.muxer().getValue());
		}
		UI.setHtmlText(destinationInfoLabel, LineSeparators.truncate(TranscodeSummaries.containerSummary(workingPreset), 80, AbbreviationPosition.END));

		if (mediaInfo.containsVideo()) {
			UI.setHtmlText(videoInfoLabel, LineSeparators.truncate(TranscodeSummaries.videoSummary(workingPreset, mediaInfo), 80, AbbreviationPosition.END));
			videoEditButton.setEnabled(!workingPreset.disableVideo().getValue());
			if (item != videoOption) {
				// The disable flag wins over copy: disabled maps to DISCARD, copy to COPY, and
				// anything else to TRANSCODE.
				if (workingPreset.disableVideo().getValue()) {
					videoOption.setSelectedItem(ConversionMode.DISCARD);
				} else if (workingPreset.copyVideo().getValue()) {
					videoOption.setSelectedItem(ConversionMode.COPY);
				} else {
					videoOption.setSelectedItem(ConversionMode.TRANSCODE);
				}
			}
		}
		if (mediaInfo.containsAudio()) {
			UI.setHtmlText(audioInfoLabel, LineSeparators.truncate(TranscodeSummaries.audioSummary(workingPreset, mediaInfo), 80, AbbreviationPosition.END));
			audioEditButton.setEnabled(!workingPreset.disableAudio().getValue());
			if (item != audioOption) {
				if (workingPreset.disableAudio().getValue()) {
					audioOption.setSelectedItem(ConversionMode.DISCARD);
				} else if (workingPreset.copyAudio().getValue()) {
					audioOption.setSelectedItem(ConversionMode.COPY);
				} else {
					audioOption.setSelectedItem(ConversionMode.TRANSCODE);
				}
			}
		}

		// The trim fields are recomputed only when the change did not come from the trim combo,
		// whose listener already did so.
		if (item != trimCombo) {
			trimCombo.setSelectedItem(workingPreset.trimMode().getValue());
			updateTrimFields();
		}

		updateReadiness();
		refreshTitle();
	}

	/**
	 * In preset-selection mode, every trimming control is hidden. IN2OUT fills disabled fields
	 * from the in and out points for a single source and hides them for a batch. GIVEN_LIMITS
	 * enables the fields and may prefill them from a subclip range, and NONE hides them. Any
	 * exception is shown in an error dialog instead of being thrown.
	 */
	private void updateTrimFields() {
		try {
			LimitMode trimMode = workingPreset.trimMode().getValue();
			if (presetSettings.selected) {
				ComponentUtils.setVisibleAll(false, rangeComponents);
				trimCombo.setVisible(false);
				trimLabel.setVisible(false);
			} else if (trimMode == LimitMode.IN2OUT) {
				if (isSingleSource()) {
					TimeBase startTimeBase = startField.getTimecodeBase();
					TimeBase endTimeBase = endField.getTimecodeBase();

					ComponentUtils.setVisibleAll(true, rangeComponents);

					// fill start and end from the IN/OUT points
					RegularFile resource = sourceItems.get(0).getItem();
					DescriptiveMetaData metaData = resource.adaptTo(DescriptiveMetaData.class);

					MediaContainer streamMetaData = resource.adaptTo(MediaContainer.class);
					TimeValue cIn = metaData.getInPoint() != null ? TimeValue.of(metaData.getInPoint().ticks, metaData.getInPoint().timebase) : null;
					TimeValue cOut = metaData.getOutPoint() != null ? TimeValue.of(metaData.getOutPoint().ticks, metaData.getOutPoint().timebase) : null;
					// The start falls back to zero without an in point. The out point is used only
					// when an in point exists too; otherwise the end is the full stream duration.
					TimeValue bestStart = cIn != null ? cIn : TimeValue.ZERO;
					TimeValue bestEnd = cIn != null && cOut != null ? cOut : streamMetaData.getDuration();

					startField.setValue(bestStart.convertTo(startTimeBase).ticks);
					endField.setValue(bestEnd.convertTo(endTimeBase).ticks);
				} else {
					ComponentUtils.setVisibleAll(false, rangeComponents);
				}
				// IN2OUT values come from metadata, so the fields stay read-only in this mode.
				ComponentUtils.setEnabledAll(false, startField, endField);
			} else if (trimMode == LimitMode.GIVEN_LIMITS) {

				ComponentUtils.setEnabledAll(true, startField, endField);

				if (isSingleSource()) {
					TimeBase startTimecodeBase = startField.getTimecodeBase();
					TimeBase endTimecodeBase = endField.getTimecodeBase();

					SourceItem sourceItem = sourceItems.get(0);
					MediaContainer streamMetaData = sourceItems.get(0).getItem().adaptTo(MediaContainer.class);

					TimeValue startTime = TimeValue.of(startField.getValue(), startTimecodeBase);

					TimeValue endTime = TimeValue.of(endField.getValue(), endTimecodeBase);

					TimeValue boundsStart = TimeValue.ZERO;
					TimeValue boundsEnd = streamMetaData.getDuration();
					// The clip range is applied only while both fields still sit exactly at the
					// file bounds, so values the user typed are kept. Example: clip offset 5 s,
					// duration 3 s, fields at 0 and full length become 5 s to 8 s; a zero duration
					// runs from the offset to the file end.
					boolean startsAtBounds = startTime.equals(boundsStart);
					boolean endsAtBounds = endTime.equals(boundsEnd);
					if (sourceItem.hasClipDuration() && startsAtBounds && endsAtBounds) {
						TimeValue start = sourceItem.getClipOffset();
						TimeValue end = sourceItem.getClipDuration().isGreaterThan(TimeValue.ZERO)
								? start.plus(sourceItem.getClipDuration()) : boundsEnd;

						startField.setValue(start.convertTo(startTimecodeBase).ticks);
						endField.setValue(end.convertTo(endTimecodeBase).ticks);
					}
				}
				ComponentUtils.setVisibleAll(true, rangeComponents);
			} else {
				ComponentUtils.setVisibleAll(false, rangeComponents);
			}
		} catch (Exception e) {
			ErrorDialogs.showError(application, this, e);
		}
	}

	/**
	 * Stores the index setting, asks about a bad frame rate conversion, keeps an edited preset as
	 * transient, records the preset's use and submits the batch. Only an explicit Cancel aborts.
	 * Closing the prompt returns CLOSED_OPTION and lets the submission go ahead.
	 */
	@Override
	protected void onOk() {
		GlobalIndexSettings.saveGlobalIndexSetting(renameSettings, sourceItems.size(), configLoader.getSettings());

		if (hasBadFrameRateConversion()) {
			if (JOptionPane.CANCEL_OPTION == JOptionPane.showConfirmDialog(this,
					Resources.getText("TranscodingDialog.MessageDialogs.BadFrameRateConversion.Message"),
					Resources.getText("TranscodingDialog.MessageDialogs.BadFrameRateConversion.Title"),
					JOptionPane.OK_CANCEL_OPTION)) {
				return;
			}
		}
		if (isPresetEdited()) {
			logger.debug("Preset has been edited, saving new transient");
			presetManager.saveTransientPreset(workingPreset);
		}
		presetManager.recordPresetUse(workingPreset);

		List<SourceItem> sources = sourceItems;

		// Every item gets the same start and end from the fields. For example, fields at 2 s and 7
		// s give each item offset 2 s and duration 5 s.
		if (workingPreset.trimMode().getValue() == LimitMode.GIVEN_LIMITS && !presetSettings.selected) {
			// wrap into clipped source items
			List<SourceItem> itemsFromField = new ArrayList<>();
			for (SourceItem item : sourceItems) {
				TimeValue start = TimeValue.of(startField.getValue(), startField.getTimecodeBase());
				TimeValue end = TimeValue.of(endField.getValue(), endField.getTimecodeBase());
				itemsFromField.add(SourceItem.of(item.getItem(), start, end.minus(start)));
			}
			sources = itemsFromField;
		}
		try {
			// For each item and index, the renamer plans the target file. On a
			// ProcessingException, the pair from the exception is used instead; in both cases the
			// pair's second element is the output file.
			transcoder.submitBatch(workingPreset, sources, (item, index) -> {
				Pair result;
				try {
					result = renamer.planRename(item, index, renameSettings);
				} catch (ProcessingException e) {
					logger.warn("Exception computing filename for filename pattern '{}' and {}",
							renameSettings.getPattern(), item, e);
					result = e.getFunction();
				}
				return (RegularFile) result.second;
			}, metadataByItem);
		} catch (ResourceException e) {
			ErrorDialogs.showError(application, getOwner(), "Error submitting batch", e);
		}
		super.onOk();
	}

	final DialogResult showSavePresetDialog() {
		return new SavePresetDialog(this, this,
				Resources.getText("TranscodingDialog.SavePresetDialog.Title"), ButtonType.SHORT_MESSAGE,
				ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON).showDialog();
	}

	/**
	 * Compares preset settings one by one with the null-safe Objects.equal; any difference,
	 * including a changed name source, counts as an edit.
	 */
	private boolean isPresetEdited() {
		return !Objects.equal(workingPreset.getNameSource().getValue(), savedPreset.getNameSource().getValue())
				|| !Objects.equal(workingPreset.audioEncoder().getValue(), savedPreset.audioEncoder().getValue())
				|| !Objects.equal(workingPreset.keepTimestamps().getValue(), savedPreset.keepTimestamps().getValue())
				|| !Objects.equal(workingPreset.copyAudio().getValue(), savedPreset.copyAudio().getValue())
				|| !Objects.equal(workingPreset.copyVideo().getValue(), savedPreset.copyVideo().getValue())
				|| !Objects.equal(workingPreset.disableAudio().getValue(), savedPreset.disableAudio().getValue())
				|| !Objects.equal(workingPreset.disableVideo().getValue(), savedPreset.disableVideo().getValue())
				|| !Objects.equal(workingPreset.frameRateOption().getValue(), savedPreset.frameRateOption().getValue())
				|| !Objects.equal(workingPreset.frameConversionMode().getValue(), savedPreset.frameConversionMode().getValue())
				|| !Objects.equal(workingPreset.resolution().getValue(), savedPreset.resolution().getValue())
				|| !Objects.equal(workingPreset.scanType().getValue(), savedPreset.scanType().getValue())
				|| !Objects.equal(workingPreset.scaleMode().getValue(), savedPreset.scaleMode().getValue())
				|| !Objects.equal(workingPreset.overlay().getValue(), savedPreset.overlay().getValue())
				|| !Objects.equal(workingPreset.cropSettings().getValue(), savedPreset.cropSettings().getValue())
				|| !Objects.equal(workingPreset.cropSettings().getValue(), savedPreset.cropSettings().getValue())
				|| !Objects.equal(workingPreset.cropSettings().getValue(), savedPreset.cropSettings().getValue())
				|| !Objects.equal(workingPreset.muxer().getValue(), savedPreset.muxer().getValue())
				|| !Objects.equal(workingPreset.videoEncoder().getValue(), savedPreset.videoEncoder().getValue())
				|| !Objects.equal(workingPreset.rotation().getValue(), savedPreset.rotation().getValue())
				|| !Objects.equal(workingPreset.rotation().getValue(), savedPreset.rotation().getValue())
				|| !Objects.equal(workingPreset.scaleMode().getValue(), savedPreset.scaleMode().getValue())
				|| !Objects.equal(workingPreset.cropSettings().getValue(), savedPreset.cropSettings().getValue())
				|| !Objects.equal(workingPreset.bitrateMode().getValue(), savedPreset.bitrateMode().getValue())
				|| !Objects.equal(workingPreset.profile().getValue(), savedPreset.profile().getValue())
				|| !Objects.equal(workingPreset.qualityMode().getValue(), savedPreset.qualityMode().getValue())
				|| !Objects.equal(workingPreset.ataDenoise().getValue(), savedPreset.ataDenoise().getValue())
				|| !Objects.equal(workingPreset.speedChangeMode().getValue(), savedPreset.speedChangeMode().getValue())
				|| !Objects.equal(workingPreset.channelMapping().getValue(), savedPreset.channelMapping().getValue())
				|| !Objects.equal(workingPreset.audioMapping().getValue(), savedPreset.audioMapping().getValue())
				|| !Objects.equal(workingPreset.cameraLut().getValue(), savedPreset.cameraLut().getValue())
				|| !Objects.equal(workingPreset.timecodeStart().getValue(), savedPreset.timecodeStart().getValue())
				|| !Objects.equal(workingPreset.faststart().getValue(), savedPreset.faststart().getValue())
				|| !Objects.equal(workingPreset.timecodeMode().getValue(), savedPreset.timecodeMode().getValue())
				|| !Objects.equal(workingPreset.overlay().getValue(), savedPreset.overlay().getValue())
				|| !Objects.equal(workingPreset.overlay().getValue(), savedPreset.overlay().getValue())
				|| !Objects.equal(workingPreset.overlay().getValue(), savedPreset.overlay().getValue())
				|| !Objects.equal(workingPreset.overlay().getValue(), savedPreset.overlay().getValue())
				|| !Objects.equal(workingPreset.timecodeOverlay().getValue(), savedPreset.timecodeOverlay().getValue())
				|| !Objects.equal(workingPreset.cropSettings().getValue(), savedPreset.cropSettings().getValue())
				|| !Objects.equal(workingPreset.encoderPreset().getValue(), savedPreset.encoderPreset().getValue())
				;
	}

	/**
	 * Makes the working preset the new baseline and continues on a fresh copy, so isPresetEdited
	 * turns false. Objects handed out earlier, such as the one given to the preset receiver, keep
	 * pointing to the former working copy.
	 */
	final void advancePreset() {
		savedPreset = workingPreset;
		workingPreset = savedPreset.copy();
	}

	/**
	 * Change callbacks from child dialogs resync the whole dialog, with the source as trigger.
	 */
	@Override
	public void onChanged(Object obj) {
		updateSummaryFor(obj);
	}

	@Override
	public void setValue(Object source) {
		updateSummaryFor(source);
	}
	@Override
	public void onChange(Object source) {
		updateSummaryFor(source);
	}

	/**
	 * For a single source, returns the transcoder's output size estimate formatted with one
	 * decimal; an estimate of zero or less, or any batch, gives an empty string.
	 */
	@Override
	public String getValue() {
		if (isSingleSource()) {
			long totalSize = transcoder.estimateOutputSize(workingPreset, sourceItems.get(0));
			return totalSize > 0 ? "File size ~ " + ByteUnit.forBytes(totalSize).format(totalSize, 1) : "";
		} else {
			return "";
		}
	}

	/**
	 * True when the encoder is non-null and its codec equals the analyzed source video codec.
	 */
	private boolean isVideoEncoderFor(VideoEncoder encoder) {
		return encoder != null && encoder.getCodec().equals(mediaInfo.getSourceVideoCodec());
	}

}
