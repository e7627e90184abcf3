/*
 * Edits a working copy of a transcoding preset for one or more clips, shows the destination file
 * naming and the container, video, audio and trim settings, checks them against the analyzed
 * source, and submits the batch. The constructor copies the preset and prepares the property bag.
 * populate() binds properties and creates the save actions. validateAndAnalyze() runs a background
 * analysis and only then shows the dialog. buildLayout() creates controls whose listeners write
 * into currentPreset and call refreshUi(), which syncs the controls, re-runs checkReady() and
 * refreshes the summary. The editor callbacks take the same refreshUi() path, and save() stores
 * the preset and submits the jobs.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.app.context.ServiceContext;
import de.lanteno.base.Checks;
import de.lanteno.base.HintProvider;
import de.lanteno.base.Matchers;
import de.lanteno.base.Pair;
import de.lanteno.base.TextUtils;
import de.lanteno.base.TextUtils.AbbreviationPosition;
import de.lanteno.collections.CollectionUtils;
import de.lanteno.ffmpeg.AudioEncoders;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.files.FileItem;
import de.lanteno.files.LocalItem;
import de.lanteno.files.Location;
import de.lanteno.files.SizeUnit;
import de.lanteno.files.paths.FileUtil;
import de.lanteno.math.Numbers;
import de.lanteno.math.Rational;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioEncoder;
import de.lanteno.media.av.AudioTrack;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaInfo;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.Muxer;
import de.lanteno.media.av.mapping.ChannelGroup;
import de.lanteno.media.av.mapping.TrackMapping;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.time.MediaTime;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimecodeRate;
import de.lanteno.media.components.Clip;
import de.lanteno.media.components.Timecodes;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.transcode.AudioMapping;
import de.lanteno.media.components.transcode.ClipSource;
import de.lanteno.media.components.transcode.CodecMapping;
import de.lanteno.media.components.transcode.ConversionMode;
import de.lanteno.media.components.transcode.FieldOrder;
import de.lanteno.media.components.transcode.FrameRateSetting;
import de.lanteno.media.components.transcode.ImportService;
import de.lanteno.media.components.transcode.MuxerOption;
import de.lanteno.media.components.transcode.ProcessingMode;
import de.lanteno.media.components.transcode.QualityFilter;
import de.lanteno.media.components.transcode.SourceInfo;
import de.lanteno.media.components.transcode.TrimMode;
import de.lanteno.media.editors.TimecodeField;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.mediatool.NamingPreferences;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.feedback.Feedbacks;
import de.lanteno.mediatool.feedback.FieldFeedback;
import de.lanteno.mediatool.feedback.StatusFactory;
import de.lanteno.mediatool.feedback.StatusPanel;
import de.lanteno.mediatool.filenaming.FieldFactory;
import de.lanteno.mediatool.filenaming.FileNamingException;
import de.lanteno.mediatool.rename.FileNamingForm;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.filenaming.FilenameFactory;
import de.lanteno.mediatool.filenaming.PropertyBag;
import de.lanteno.mediatool.navigator.NavigatorItems;
import de.lanteno.mediatool.navigator.NavigatorView;
import de.lanteno.mediatool.util.PresetFileNames;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.mediatool.properties.PropertyKey;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListComboBoxModel;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.dialogs.DialogOption;
import de.lanteno.swing.dialogs.DialogResult;
import de.lanteno.swing.dialogs.EditorDialog;
import de.lanteno.swing.dialogs.MessageDialogs;
import de.lanteno.swing.dialogs.ReadyState;
import de.lanteno.swing.dialogs.ReadyStates;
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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog hands itself to SaveAction, SaveAsAction, SavePresetDialog, AnalyzeWorker and the
 * container, video and audio editor builders. The package-private members are reachable from that
 * same-package code.
 */
public class TranscodingDialog extends EditorDialog<QualityFilter> implements
        HintProvider, DialogOwner, ProcessingListener, EditorHost
{
  /**
   * Returns the media format's name, or an empty string when the MediaInfo is null, so callers
   * need no null check.
   */
  static final Function<MediaInfo, String> nameOf = mediaInfo -> mediaInfo != null ? mediaInfo
      .getFormat().getName() : "";

  /**
   * Small regular-style icon used for the popup button that offers Save and Save As next to the
   * summary label.
   */
  private static final Icon cogIcon = SwingResources.getIcon("cog", IconStyle.REGULAR, IconSize.SMALL);

  final ServiceContext services;
  final ImportService presetStore;
  private final CustomConfigLoader settings;
  final ClipSource transcodeService;

  private final PreviewComponents presenterProvider;

  private final FieldFactory fieldFactory;

  private final StatusFactory statusFactory;
  private final FilenameFactory filenameFactory;
  private final AudioEditorFactory audioEditorFactory;
  private final VideoEditorFactory videoEditorFactory;
  private final ContainerEditorFactory containerEditorFactory;

  /**
   * Per-clip metadata that is not read here; it is passed unchanged to transcodeService.submit in
   * save().
   */
  private final Map<Clip, DescriptiveMetaData> mediaInfoByInput;
  final List<Clip> inputs;

  /**
   * Never null after construction; its trimmingDisabled flag hides trimming in updateTrimFields()
   * and skips clip trimming in save().
   */
  private final TranscodeFlags flags;

  /**
   * Working copy that every control and editor dialog writes to; it is compared field by field
   * with originalPreset to decide whether the preset counts as edited.
   */
  QualityFilter currentPreset;

  private final PropertyBag propertyBag;
  /**
   * Validity of the settings alone, set by checkReady(); buildLayout() combines it with the
   * file-naming state so OK needs both.
   */
  private final ReadyState readyState = new ReadyState();
  /**
   * Both properties are created and bound into the property bag in populate(), so refreshName()
   * and refreshPreset() must not run before that.
   */
  private SimpleObjectProperty<QualityFilter> presetProperty;
  private SimpleStringProperty nameProperty;

  /**
   * Baseline for edit detection; snapshotPreset() replaces it with the current working copy after
   * a preset has been stored.
   */
  QualityFilter originalPreset;
  /**
   * Not assigned in this class; buildLayout(), checkReady() and refreshUi() dereference it without
   * a null check, so the analysis must have filled it first.
   */
  SourceInfo sourceInfo;

  /**
   * When true, confirming starts the background analysis instead of completing directly; see
   * validateAndAnalyze().
   */
  boolean analyzeOnConfirm = true;
  Logger log = LoggerFactory.getLogger(TranscodingDialog.class);
  private JLabel videoLabel;
  private JLabel audioLabel;
  private JLabel containerLabel;
  private JComboBox<MuxerOption> muxerCombo;
  private JButton videoEditButton;
  private JButton audioEditButton;
  private JButton containerEditButton;
  private JComboBox<TrimMode> trimModeCombo;
  private Action saveAction;
  private Action saveAsAction;
  private JXTextField nameField;
  private FieldFeedback audioCheck;
  private TimecodeField startField;
  private TimecodeField endField;
  private JComponent[] trimFields;
  private JComboBox<TrackProcessing> videoOptionCombo;
  private FieldFeedback videoFeedback;
  private JComboBox<TrackProcessing> audioOptionCombo;
  private FieldFeedback audioFeedback;
  /**
   * Starts as the option matching the preset and is replaced by every deselected item, so a
   * declined format change can restore the previous choice.
   */
  private MuxerOption selectedMuxer;
  /**
   * Encoders remembered so that switching a track back to TRANSCODE after COPY or DISCARD restores
   * the earlier encoder instead of leaving none.
   */
  private Encoder defaultVideoTrack;
  private AudioEncoder defaultAudioTrack;
  private JLabel trimLabel;
  boolean dirty;
  private JLabel summaryLabel;
  /**
   * True only while the chosen muxer is MP4 or MOV; it gates the fastStart flag and is passed to
   * the container editor.
   */
  private boolean faststartSupported;

  @Inject
  public TranscodingDialog(
      Window owner, QualityFilter context, Iterable<Clip> inputs, Consumer<QualityFilter> out, TranscodeFlags flags,
      ServiceContext services, ImportService presetStore, CustomConfigLoader settings, ClipSource transcodeService,
      FieldFactory fieldFactory, FilenameFactory filenameFactory, PreviewComponents presenterProvider,
      StatusFactory statusFactory, AudioEditorFactory audioEditorFactory, VideoEditorFactory videoEditorFactory,
      ContainerEditorFactory containerEditorFactory, Map<Clip, DescriptiveMetaData> mediaInfoByInput)
  {
    super(owner, Resources.getString("TranscodingDialog.Title"), DialogOption.CANCEL_BUTTON, DialogOption.OK_BUTTON);
    // A null flags argument becomes default flags, so later code reads flags.trimmingDisabled
    // without a null check.
    this.flags = flags != null ? flags : new TranscodeFlags();
    this.services = services;
    this.presetStore = presetStore;
    this.settings = settings;
    this.transcodeService = transcodeService;
    this.fieldFactory = fieldFactory;
    this.filenameFactory = filenameFactory;
    this.presenterProvider = presenterProvider;
    this.statusFactory = statusFactory;
    this.audioEditorFactory = audioEditorFactory;
    this.videoEditorFactory = videoEditorFactory;
    this.containerEditorFactory = containerEditorFactory;
    // The inputs are copied into a list so that size, get(0) and repeated streaming work whatever
    // Iterable was passed.
    this.inputs = Lists.newArrayList(inputs);
    this.originalPreset = context;
    this.dirty = false;
    // All edits go to this copy; the caller's preset stays untouched until the dialog saves.
    this.currentPreset = originalPreset.copy();
    this.faststartSupported = false;
    this.mediaInfoByInput = mediaInfoByInput;

    Set<ItemKind> itemKinds;
    // Subclip inputs change the title and the naming item kinds; VIDEO is always added, and SINGLE
    // or MULTI follows the input count.
    if (hasSubclips()) {
      setTitle(Resources.getString("TranscodingDialog.Subclips.Title"));
      itemKinds = Sets.newHashSet(ItemKind.SUBCLIP_TRANSCODING, ItemKind.VIDEO);
    } else {
      itemKinds = Sets.newHashSet(ItemKind.TRANSCODING, ItemKind.VIDEO);
    }
    itemKinds.add(isSingleInput() ? ItemKind.SINGLE : ItemKind.MULTI);

    // The kinds are frozen into an immutable set before the bag is built, so later changes to
    // itemKinds cannot affect it.
    this.propertyBag = new PropertyBag(ImmutableSet.copyOf(itemKinds));
    this.propertyBag.bind(PropertyKey.DROP_FRAME,
        new SimpleBooleanProperty(settings.getSettings().getBoolean("useDropFrame")));
    this.propertyBag.bind(PropertyKey.ZERO_BASED_TIMECODE,
        new SimpleBooleanProperty(settings.getSettings().getBoolean("zeroBasedTimeCode")));
    // Marks the two settings bindings above as unmodified, so that in save() isModified() reflects
    // only the user's later naming changes, which decides autoLoad.
    this.propertyBag.setModified(false);

    // The consumer receives the working copy rather than the original, so the caller sees the same
    // instance this dialog edits.
    if (out != null) {
      out.accept(currentPreset);
    }
  }

  @Override
  public void populate()
  {
    // EXTENSION is bound to a property that refreshName() fills with the preset's extension, so
    // file-name previews follow format changes.
    nameProperty = new SimpleStringProperty("");
    propertyBag.bind(PropertyKey.EXTENSION, nameProperty);
    refreshName();

    presetProperty = new SimpleObjectProperty<>();
    propertyBag.bind(PropertyKey.PRESET, presetProperty);
    refreshPreset();

    // Checks.notEmpty fails on an empty navigator selection, and the first selected location
    // becomes the naming context, so populate() needs at least one selected item.
    List<Location> selection = NavigatorItems.fromSelection(
        services.registry().lookup(NavigatorView.class).tree().selection());
    Checks.notEmpty(selection, "navigator selection must not be empty");
    propertyBag.setContext(selection.get(0));

    // Registers the settings state on its own here; buildLayout() later also registers it combined
    // with the naming state.
    addReadyState(readyState);

    // The muxer is chosen by matching both muxer and extension; it is null when the preset's pair
    // is not among availableMuxers().
    selectedMuxer = findMuxer();

    // remember the preset's encoders to restore them when switching back to transcoding
    defaultVideoTrack = currentPreset.videoEncoder().get();
    defaultAudioTrack = currentPreset.audioEncoder().get();

    // Both actions are created here, and checkReady() calls saveAction.setEnabled, so populate()
    // must run before any refreshUi().
    saveAction = new SaveAction(this,
        Resources.getString("TranscodingDialog.Buttons.Save"));
    saveAsAction = new SaveAsAction(this,
        Resources.getString("TranscodingDialog.Buttons.SaveAs") + "...");

    setOkButtonText(Resources.getString("TranscodingDialog.Buttons.Start"));
  }

  private MuxerOption findMuxer()
  {
    // Both the muxer and the extension must match, because one muxer can appear several times with
    // different extensions; the first match wins, and null is returned if there is none.
    return availableMuxers().stream().filter(muxer -> muxer.getMuxer().equals(currentPreset.muxer().get())
            && muxer.getExtension().equals(currentPreset.extension().get()))
        .findFirst().orElse(null);
  }

  private void refreshName()
  {
    nameProperty.setValue(currentPreset.extension().get());
  }

  private void refreshPreset()
  {
    presetProperty.setValue(currentPreset);
  }

  @Override
  protected boolean validateAndAnalyze()
  {
    // The flag is read once, so the value returned below matches whether analysis was started in
    // this call.
    boolean analyze = analyzeOnConfirm;
    if (analyze) {
      // The action runs after AnalyzeWorker finishes, which is when sourceInfo can be checked
      // against the custom audio mapping.
      analyzeThen(() -> {
        // check audio track mapping
        if (currentPreset.audioTrackHandling().get().equals(AudioMapping.CUSTOM_MAPPING)
            && currentPreset.audioMapping().get() != null
            && !isAudioMappingCompatible(sourceInfo)) {
          // custom track mapping incompatible with input
          if (MessageDialogs.confirm(getOwner(),
              Resources.getString("TranscodingDialog.MessageDialogs.IncompatibleAudioTrackHandling.Message"),
              Resources.getString("TranscodingDialog.MessageDialogs.IncompatibleAudioTrackHandling.Title"),
              2) != 0) {
            // do not show dialog
            return;
          }
          // When the user accepts the reset, the mapping falls back to keeping the source layout
          // and the custom mapping is cleared. Declining returns earlier and never shows the
          // dialog.
          currentPreset.audioTrackHandling().set(AudioMapping.KEEP_LAYOUT);
          currentPreset.audioMapping().set(null);
        }
        // The dialog becomes visible only from this callback, so when analysis is enabled it is
        // shown only after sourceInfo is known.
        setVisible(true);
      });
    }
    // False while an analysis is pending, so the caller does not proceed; the runnable shows the
    // dialog later. True when no analysis was requested.
    return !analyze;
  }

  private boolean isAudioMappingCompatible(SourceInfo sourceInfo)
  {
    // Any handling other than CUSTOM_MAPPING is treated as compatible. Example: a source track
    // with index 1 and 2 channels accepts mappings (1, 0) and (1, 1), but (1, 2) or any mapping to
    // track 3 yields false.
    if (AudioMapping.CUSTOM_MAPPING.equals(currentPreset.audioTrackHandling().get())) {
      List<Pair<Integer, AudioTrack>> audioTracks = sourceInfo.getAudioTracks();
      if (audioTracks == null) {
        return false;
      }

      for (ChannelGroup group : currentPreset.audioMapping().get().getGroups()) {
        for (TrackMapping trackMapping : group.getMappings()) {
          // A mapping is compatible when its track index matches a source track whose channel
          // count is above the mapped channel. A null track list gives false.
          if (audioTracks.stream().noneMatch(
              sourceTrack -> trackMapping.getTrackIndex() == sourceTrack.a
                  && trackMapping.getChannel() < sourceTrack.b.getChannelCount())) {
            return false;
          }
        }
      }
    }
    // Reached when every mapping of every group found a source track with the same index and
    // enough channels, or when no custom mapping is set.
    return true;
  }

  private void analyzeThen(Runnable action)
  {
    // do analysis in background
    ProgressDialog progressMonitor = new ProgressDialog(getOwner(),
        Resources.getString("TranscodingDialog.ProgressMonitor.AnalyzeInput"));
    // The progress dialog opens before the worker starts, so the user sees feedback for the whole
    // analysis; the worker receives the monitor.
    progressMonitor.open();

    // execute() returns at once, and the action runs later from the worker, not on this call
    // stack.
    new AnalyzeWorker(this, progressMonitor, action).execute();
  }

  private boolean isSingleInput()
  {
    return inputs.size() == 1;
  }

  private boolean hasSubclips()
  {
    // One subclip among the inputs is enough to switch the dialog into subclip mode.
    return inputs.stream().anyMatch(Clip::isSubclip);
  }

  private boolean hasBadFrameRateConversion()
  {
    // Returns false at once when the output keeps the source frame rate or there is no video,
    // since then no rate conversion happens.
    if (!(currentPreset.frameRate().get() == FrameRateSetting.LIKE_SOURCE)
        && sourceInfo.hasVideo()) {
      // CONFORM, BLEND and AUTOMATIC are accepted for any ratio, so only the remaining conversion
      // modes are checked.
      if (currentPreset.frameRateConversion().get() == ConversionMode.CONFORM
          || currentPreset.frameRateConversion().get() == ConversionMode.BLEND
          || currentPreset.frameRateConversion().get() == ConversionMode.AUTOMATIC) {
        return false;
      }
      FieldOrder fieldOrder = currentPreset.fieldOrder().get();

      boolean badConversion = false;
      // Every source frame rate is checked against the rate the setting resolves to for it, so in
      // a batch one bad input is enough to warn.
      for (FrameRate inputRate : sourceInfo.getFrameRates()) {
        FrameRate desiredRate = currentPreset.frameRate().resolve(inputRate);

        // Rates within 6e-05 of each other count as equal and need no conversion.
        if (!Numbers.nearlyEqual(desiredRate.doubleValue(), inputRate.doubleValue(), 6e-05)) {
          // Interlaced output at an interlaced-family rate from a double-rate source, or from the
          // double-rate NTSC rate, is accepted without checking the ratio.
          if (Sets.newHashSet(FieldOrder.INTERLACED_BOTTOM_FIELD_FIRST,
              FieldOrder.INTERLACED_TOP_FIELD_FIRST).contains(fieldOrder) // interlaced output
              && desiredRate.family().equals(FrameRate.INTERLACED_FAMILY)
              && (inputRate.family().equals(FrameRate.DOUBLE_RATE_FAMILY)
              || inputRate.equals(FrameRate.DOUBLE_RATE_NTSC))) {
            continue;
          }

          // The factor is the larger rate divided by the smaller, so it is at least 1 whatever the
          // direction of the conversion.
          Rational factor =
              Numbers.max(inputRate, desiredRate).dividedBy(Numbers.min(inputRate,
                  desiredRate).toRational());

          log.trace("frame rate conversion {} -> {}", inputRate, desiredRate);

          // A whole-number factor is fine. Example: 25 to 50 gives 2.0, whose integer part
          // matches. 24 to 25 gives about 1.0417 against 1, a difference above 0.0002, so it
          // counts as bad and the loop stops.
          if (!Numbers.nearlyEqual(factor.intValue(), factor.doubleValue(), 0.0002)) {
            log.debug("bad frame rate conversion of factor {}", factor);
            badConversion = true;
            break;
          }
        }
      }

      return badConversion;
    }
    return false;
  }

  /**
   * Builds the label text naming the original preset, marked as edited if the current settings differ.
   *
   * @return summary text
   */
  private String buildSummaryText()
  {
    String summary = Resources.formatText("TranscodingDialog.Settings.Labels.Preset",
        originalPreset.getName());
    String dirtySuffix = " (" + Resources.getString("EditedSuffix") + ")";
    // The endsWith check keeps the edited suffix from being added twice if the localized preset
    // text already ends with it.
    if (isPresetEdited() && !summary.endsWith(dirtySuffix)) {
      summary += dirtySuffix;
    }
    return summary;
  }

  final void updateSummary()
  {
    // Needs summaryLabel, which buildLayout() creates, so it is only safe after the layout is
    // built.
    summaryLabel.setText(buildSummaryText());
  }

  private void checkReady()
  {
    // Starts from the preset's own validity; each container or codec conflict below can only turn
    // it false.
    boolean ready = currentPreset.isValid();
    // Old messages are cleared first, so feedback always shows only the result of this check.
    videoFeedback.clear();
    audioFeedback.clear();

    // check container / codecs
    Muxer muxer = currentPreset.muxer().get();
    String key;
    // Without a muxer the codec and channel-layout checks are skipped, and only the frame-rate
    // warning can still apply.
    if (muxer != null) {
      // video check
      if (currentPreset.copyVideo().get() && muxer.getCopyableVideoCodecs() != null) {
        // allMatch needs every source video codec to be copyable, so in a batch one unsupported
        // input fails the whole check.
        if (!sourceInfo.getVideoCodecs().stream().allMatch(muxer.getCopyableVideoCodecs()::contains)) {
          // A single input names its codec in the message, while a batch gets a message that names
          // only the format.
          if (inputs.size() == 1) {
            key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedVideoCodec.Single",
                sourceInfo.getVideoCodec().getName(), muxer.getFormat().getName());
          } else {
            key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedVideoCodec.Batch",
                muxer.getFormat().getName());
          }
          ready = false;
          videoFeedback.error(key);
        }
      } else if (currentPreset.videoEncoder().get() != null && muxer.getSupportedCodecs() != null
          && !muxer.getSupportedCodecs().contains(currentPreset.videoEncoder().get().getCodec())) {
        ready = false;
        key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedVideoCodec.Single",
            currentPreset.videoEncoder().get().getCodec().getName(), muxer.getFormat().getName());
        videoFeedback.error(key);
      }

      // audio check
      if (currentPreset.copyAudio().get() && muxer.getCopyableAudioCodecs() != null) {
        Set<AudioCodec> sourceCodecs = sourceInfo.getAudioCodecs();
        // With normalization on, each source codec is replaced by its canonical codec when
        // CodecMapping has one, so variants count as their canonical codec.
        if (currentPreset.normalizeAudioCodecs().get()) {
          sourceCodecs = sourceCodecs.stream().map(c -> {
            AudioCodec canonical = CodecMapping.canonical(c);
            return canonical != null ? canonical : c;
          }).collect(Collectors.toSet());
        }
        // Example: sources with two codecs where the muxer can copy only one of them make allMatch
        // false, and audio is flagged as unsupported.
        if (!sourceCodecs.stream().allMatch(muxer.getCopyableAudioCodecs()::contains)) {
          if (inputs.size() == 1) {
            key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedAudioCodec.Single",
                sourceInfo.getAudioCodec().getName(), muxer.getFormat().getName());
          } else {
            key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedAudioCodec.Batch",
                muxer.getFormat().getName());
          }
          ready = false;
          audioFeedback.error(key);
        }
      } else if (currentPreset.audioEncoder().get() != null
          && muxer.getSupportedCodecs() != null
          && !muxer.getSupportedCodecs().contains(currentPreset.audioEncoder().get().getCodec())) {
        ready = false;
        key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedAudioCodec.Single",
            currentPreset.audioEncoder().get().getCodec().getName(), muxer.getFormat().getName());
        audioFeedback.error(key);
      }

      // Applies only when audio is kept and encoded as AAC; sources with a discrete channel layout
      // are then collected as unsupported.
      if (!currentPreset.suppressAudio().get() // audio not suppressed
          && currentPreset.audioEncoder().get() != null
          && AudioCodec.AAC.equals(currentPreset.audioEncoder()
          .get().getCodec())) {
        // the selected audio codec does not accept discrete channel layouts
        List<AudioTrack> unsupportedAudioSources = Lists.newArrayList();
        Set<List<Pair<Integer, AudioTrack>>> audio = sourceInfo.getAudioTrackGroups();
        // Other track-handling values collect nothing, so only the two cases below can raise the
        // channel-layout error.
        switch (currentPreset.audioTrackHandling().get()) {
          // Only the lowest-indexed track of each group is kept. Example: a group with tracks 2
          // and 0 checks track 0 only.
          case KEEP_FIRST_TRACK_ONLY:
            unsupportedAudioSources.addAll(audio.stream()
                .flatMap(track -> track.stream().sorted(Comparator.comparing(pair -> pair.a)).limit(1)
                    .map(pair -> pair.b))
                .filter(at -> at.getChannelLayouts().stream().anyMatch(ChannelLayout.DISCRETE::equals))
                .collect(Collectors.toSet()));
            break;
          // Keeping the layout sends every track of every group to the output, so all of them are
          // checked.
          case KEEP_LAYOUT:
            unsupportedAudioSources.addAll(audio.stream()
                .flatMap(track -> track.stream().map(pair -> pair.b))
                .filter(at -> at.getChannelLayouts().stream().anyMatch(ChannelLayout.DISCRETE::equals))
                .collect(Collectors.toSet()));
            break;
          default:
            break;
        }

        // The single-input message shows the first offending track's description; the batch
        // message names only the codec.
        if (!unsupportedAudioSources.isEmpty()) {
          ready = false;
          if (inputs.size() == 1) {
            key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedSourceAudioChannelLayout.Single",
                unsupportedAudioSources.get(0).getDescription(), AudioCodec.AAC.getName());
          } else {
            key = Resources.formatText("TranscodingDialog.Warnings.UnsupportedSourceAudioChannelLayout.Batch",
                AudioCodec.AAC.getName());
          }

          audioFeedback.error(key);
        }
      }
    }

    if (currentPreset.trimMode().get() != TrimMode.NONE
        && currentPreset.copyVideo().get() && sourceInfo.getVideoCodec() != null && !sourceInfo
        .getVideoCodec().supportsTimecode()) {
      // currently no warning for this case
    }

    // The frame-rate message is only a warning and does not change ready, and it is skipped when
    // video already shows an error so that only one video message appears.
    if (videoFeedback.isValid() && hasBadFrameRateConversion()) {
      key = Resources.getString("TranscodingDialog.Warnings.BadFrameRateConversion");
      videoFeedback.warning(key);
    }

    log.debug("ready check says: {}", ready);
    // Only the settings state is set here; whether OK is enabled also depends on the file-naming
    // state combined in buildLayout().
    readyState.setReady(ready);

    // Called on every check, so Save follows the edit state after each refresh.
    updateSaveEnabled();
  }

  final void updateSaveEnabled()
  {
    // Save overwrites the original preset, so it needs a real change and a writable original; Save
    // As is not touched here.
    saveAction.setEnabled(isPresetEdited() && originalPreset.isWritable());
  }

  @Override
  protected void buildLayout(Container container)
  {
    // The layout uses a twelve-column grid; labels span two columns, combos two, description
    // labels six and edit buttons two.
    container.setLayout(new MigLayout(LayoutConstants.layoutConstraints(), LayoutConstants.columnConstraints(12)));
    container.add(
        new JLabel(Resources.getString("TranscodingDialog.Destinations.Labels.Destination")),
        new CC().wrap(String.valueOf(LayoutConstants.LABEL_GAP + 1)).span());
    container.add(new JSeparator(),
        new CC().wrap().span().growX().gapBottom(String.valueOf(LayoutConstants.SECTION_GAP)));

    // Reused constraints for section headers: each starts a new row and spans two columns.
    CC gapLayout = UI.labelConstraints().span(2).newline();
    CC expandGrowCcSpan2 = new CC().growX().span(2);

    // file naming
    ReadyState namingReady = new ReadyState();
    // The naming form gets its own ReadyState and re-packs the dialog on change, since its preview
    // can change size.
    FileNamingForm form =
        presenterProvider.builder().inputs(inputs).properties(propertyBag).readyState(namingReady)
            .onChange(this::repack).build();
    container.add(form, "span");
    // Only a change to invalid triggers checkReady(), so settings messages are refreshed when
    // naming fails; turning valid needs no re-check.
    form.validProperty()
        .addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> {
          // revalidate
          if (!newValue) {
            checkReady();
          }
        });
    // dialog is ready when both the settings and the file naming are valid
    addReadyState(ReadyStates.all(readyState, namingReady));

    // The same validity feeds the status panel built at the end of this method.
    ObservableValue<Boolean> fileNamesValidProperty = form.validProperty();

    // summary & Save options button
    summaryLabel = new JLabel(buildSummaryText());
    container.add(summaryLabel,
        "span, split, newline " + (LayoutConstants.SECTION_GAP + LayoutConstants.LABEL_GAP + 5));
    // The popup is rebuilt each time it opens, so it always lists the two save actions created in
    // populate().
    container.add(new PopupButton(cogIcon, true,
        popup -> {
          popup.removeAll();
          popup.add(saveAction);
          popup.add(saveAsAction);
        }).getComponent(), "gaptop 2");

    // build settings form
    container.add(new JSeparator(),
        "span, newline 0, growx, gapbottom " + LayoutConstants.SECTION_GAP);
    container.add(UI.sectionLabel(Resources.getString("TranscodingDialog.Settings.Labels.FileFormat")),
        gapLayout);
    // The combo lists the preset's own muxer options, or every service muxer when the preset has
    // none.
    muxerCombo = new JComboBox<>(new ListComboBoxModel<>(availableMuxers()));
    ComboBoxes.applyStyle(muxerCombo);
    ComboBoxes.setLabels(muxerCombo,
        muxerOption -> {
          if (muxerOption == null) {
            return "";
          }

          Muxer muxer = muxerOption.getMuxer();
          // Options with the muxer's first extension show the localized muxer name; other options
          // show their extension in upper case, so an option with extension abc appears as ABC.
          return muxer.getExtensions().get(0).equals(muxerOption.getExtension())
              ? Resources.getString("Muxers." + muxer.getId()) // standard extension
              : muxerOption.getExtension().toUpperCase(Locale.ENGLISH); // custom extension
        });
    // A preset whose muxer is not editable gets a disabled combo, and the user cannot change the
    // format.
    muxerCombo.setEnabled(currentPreset.muxer().isEditable());
    muxerCombo.setSelectedItem(findMuxer());
    // Set before the listener is added so the container editor sees the right value even if the
    // format never changes.
    faststartSupported =
        Matchers.oneOf(ContainerFormats.MP4, ContainerFormats.MOV).apply(currentPreset.muxer().get());
    // Swing fires a DESELECTED event for the old item before SELECTED for the new one; the old
    // item is stored so a declined change can be undone.
    muxerCombo.addItemListener(event -> {
      if (event.getStateChange() != ItemEvent.SELECTED) {
        log.debug("deselected muxer option {}", event.getItem());
        selectedMuxer = (MuxerOption) event.getItem();
        return;
      }

      // The option is read from the combo instead of the event item because both refer to the new
      // selection.
      MuxerOption item = (MuxerOption) muxerCombo.getSelectedItem();

      // check for incompatibility
      Muxer muxer = item.getMuxer();
      boolean video = currentPreset.videoEncoder().get() != null;
      // Only the video encoder is checked here. Audio conflicts are left to checkReady(), and a
      // confirmation result other than 0 cancels the change.
      if (video
          && muxer.getSupportedCodecs() != null
          && !muxer.getSupportedCodecs().contains(currentPreset.videoEncoder().get().getCodec())) {
        int result = MessageDialogs.confirm(TranscodingDialog.this,
            Resources.getString("TranscodingDialog.Settings.Warnings.FormatNotSupported"),
            Resources.getString("TranscodingDialog.Settings.Warnings.FormatIncompatibility"),
            2);
        if (result != 0) {
          // undo selection
          SwingUtilities.invokeLater(() -> muxerCombo.setSelectedItem(selectedMuxer));
          return;
        }
      }

      log.debug("muxer changed to {}, event {}", item, event);

      // Muxer and extension are written together, so findMuxer() and the EXTENSION property stay
      // consistent.
      currentPreset.muxer().set(muxer);
      currentPreset.extension().set(item.getExtension());

      // A format without video or audio media types forces that stream to be suppressed; nothing
      // here turns it back on when switching to a format that supports it.
      if (!muxer.getFormat().getMediaTypes().contains(MediaType.VIDEO)) {
        log.debug("suppressing video");
        currentPreset.suppressVideo().set(true);
      }
      if (!muxer.getFormat().getMediaTypes().contains(MediaType.AUDIO)) {
        log.debug("suppressing audio");
        currentPreset.suppressAudio().set(true);
      }

      // Recomputed for the new muxer, because only MP4 and MOV offer the faststart option.
      faststartSupported =
          Matchers.oneOf(ContainerFormats.MP4,
              ContainerFormats.MOV).apply(
              muxer);
      log.debug("muxer supports faststart: {}", faststartSupported);
      // Leaving MP4 or MOV turns faststart off; returning restores the original preset's value
      // rather than keeping the last value the user set.
      if (!faststartSupported) {
        currentPreset.fastStart().set(false);
      } else {
        currentPreset.fastStart().set(originalPreset.fastStart().get());
      }

      // The combo is passed as the trigger so refreshUi() does not set its selection again during
      // its own event.
      refreshUi(muxerCombo);
    });
    container.add(muxerCombo, expandGrowCcSpan2);
    containerLabel = new JLabel();
    container.add(containerLabel, "span 6, wmax pref");
    containerEditButton =
        new JButton(Resources.getString("TranscodingDialog.Settings.Buttons.Edit"));
    // The editor gets the live preset and source info, and registers this dialog as its listener
    // so its changes come back through the callbacks below. Quick-time compatibility is true for
    // MP4 or MOV.
    containerEditButton.addActionListener(e -> containerEditorFactory.builder()
        .owner(TranscodingDialog.this).source(sourceInfo).preset(currentPreset)
        .options(new ContainerOptions()
            .fastStartSupported(faststartSupported)
            .quickTimeCompatible(((currentPreset.muxer().get().equals(ContainerFormats.MP4))
                || currentPreset.muxer().get().equals(ContainerFormats.MOV)))).listener(
            TranscodingDialog.this)
        .build().showDialog());
    container.add(containerEditButton, "span 2");
    // Video controls exist only when the analyzed source has video, and refreshUi() uses the same
    // check before touching them.
    if (sourceInfo.hasVideo()) {
      JLabel videoHeader =
          UI.sectionLabel(Resources.getString("TranscodingDialog.Settings.Labels.Video"));
      container.add(videoHeader, gapLayout);
      videoOptionCombo =
          new JComboBox<>(
              new ListComboBoxModel<>(TrackProcessing.values()));
      videoOptionCombo.setName("videoProcessingOption");
      ComboBoxes.applyStyle(videoOptionCombo);
      ComboBoxes.setLabels(videoOptionCombo,
          switch1 -> switch1 == null ? "" : Resources
              .getString("TrackProcessingOption." + switch1));

      // The combo is disabled when either suppress-video or copy-video is fixed by the preset,
      // because every option changes both flags.
      videoOptionCombo
          .setEnabled(currentPreset.suppressVideo().isEditable() && currentPreset.copyVideo().isEditable());
      videoOptionCombo.addItemListener(event -> {
        if (event.getStateChange() == ItemEvent.SELECTED) {
          TrackProcessing option =
              (TrackProcessing) videoOptionCombo.getSelectedItem();

          // In PIPELINE mode the video editor is also offered for COPY; otherwise only TRANSCODE
          // shows it.
          videoEditButton
              .setVisible(currentPreset.processingMode()
                  .get() == ProcessingMode.PIPELINE ? Sets.newHashSet(
                  TrackProcessing.TRANSCODE,
                  TrackProcessing.COPY)
                  .contains(option) : option == TrackProcessing.TRANSCODE);

          // Each option sets the two flags as a pair: TRANSCODE clears both, COPY sets copy only,
          // and DISCARD sets suppress only.
          switch (option) {
            case TRANSCODE:
              currentPreset.suppressVideo().set(false);
              currentPreset.copyVideo().set(false);
              // TRANSCODE prefers the encoder remembered in populate(); without one it picks the
              // first service encoder whose codec matches the source video codec.
              if (defaultVideoTrack != null) {
                // restore the remembered encoder
                currentPreset.videoEncoder().set(defaultVideoTrack);
                refreshUi(videoOptionCombo);
              } else if (sourceInfo.getVideoCodec() != null) {
                // pick an encoder for the source video codec
                Encoder enc2 = CollectionUtils.find(
                    transcodeService.getVideoEncoders(),
                    candidate -> candidate != null
                        && candidate.getCodec()
                        .equals(sourceInfo.getVideoCodec()));
                // When no encoder matches, the preset keeps its current video encoder, which may
                // be null.
                if (enc2 != null) {
                  currentPreset.videoEncoder().set(enc2);
                  refreshUi(videoOptionCombo);
                }
              }
              break;
            case COPY:
              currentPreset.suppressVideo().set(false);
              currentPreset.copyVideo().set(true);
              break;
            case DISCARD:
              currentPreset.suppressVideo().set(true);
              currentPreset.copyVideo().set(false);
              break;
            default:
              break;
          }

          // Refreshes with the video combo as trigger, so the user's selection is not overwritten
          // from the flags.
          refreshUi(videoOptionCombo);
        }
      });
      videoLabel = new JLabel();
      videoEditButton = new JButton(
          Resources.getString("TranscodingDialog.Settings.Buttons.Edit"));
      // Copy mode is read from the combo when the button is pressed, so the editor shows the
      // options for the current choice.
      videoEditButton.addActionListener(e -> videoEditorFactory.builder().listener(TranscodingDialog.this)
          .owner(TranscodingDialog.this).options(new VideoOptions()
              .copyMode(videoOptionCombo.getSelectedItem() == TrackProcessing.COPY))
          .source(sourceInfo).preset(currentPreset).build().showDialog());
      // Binding the feedback to the combo and header lets video errors and warnings mark these
      // controls.
      videoFeedback = new FieldFeedback(videoOptionCombo, videoHeader);
      container.add(videoOptionCombo, expandGrowCcSpan2);
      container.add(videoLabel, "span 6, wmax pref");
      container.add(videoEditButton, "span 2");
    } else {
      // Without video an unbound feedback object is still created, so checkReady() and the status
      // panel never see null.
      videoFeedback = new FieldFeedback();
    }
    // Audio controls follow the same pattern as video and exist only when the source has audio.
    if (sourceInfo.hasAudio()) {
      JLabel audioHeader =
          UI.sectionLabel(Resources.getString("TranscodingDialog.Settings.Labels.Audio"));
      container.add(audioHeader, gapLayout);
      audioOptionCombo =
          new JComboBox<>(
              new ListComboBoxModel<>(TrackProcessing.values()));
      audioOptionCombo.setName("audioProcessingOption");
      ComboBoxes.applyStyle(audioOptionCombo);
      ComboBoxes.setLabels(audioOptionCombo,
          switch1 -> switch1 == null ? "" : Resources
              .getString("TrackProcessingOption." + switch1));

      container.add(audioOptionCombo, expandGrowCcSpan2);
      audioOptionCombo
          .setEnabled(currentPreset.suppressAudio().isEditable() && currentPreset.copyAudio().isEditable());
      audioOptionCombo.addItemListener(event -> {
        if (event.getStateChange() == ItemEvent.SELECTED) {
          // hide or show edit button
          audioEditButton.setVisible(
              Matchers.oneOf(TrackProcessing.TRANSCODE)
                  .apply(
                      (TrackProcessing) audioOptionCombo.getSelectedItem()));

          // The event item is the new selection, since only SELECTED events reach this code.
          TrackProcessing option = (TrackProcessing) event.getItem();

          // set explicit audio settings in preset
          switch (option) {
            // Before leaving transcoding, the current encoder is stored so a later TRANSCODE can
            // restore it; a null encoder does not erase an earlier one.
            case COPY:
              if (currentPreset.audioEncoder().get() != null) {
                defaultAudioTrack = currentPreset.audioEncoder().get();
              }
              currentPreset.suppressAudio().set(false);
              currentPreset.copyAudio().set(true);
              break;
            case DISCARD:
              if (currentPreset.audioEncoder().get() != null) {
                defaultAudioTrack = currentPreset.audioEncoder().get();
              }
              currentPreset.suppressAudio().set(true);
              currentPreset.copyAudio().set(false);
              break;
            case TRANSCODE:
              currentPreset.suppressAudio().set(false);
              currentPreset.copyAudio().set(false);
              // Without a remembered encoder, AAC is set only for MKV or MP4 output; for other
              // formats the encoder stays as it is.
              if (defaultAudioTrack != null) {
                // restore the remembered encoder
                currentPreset.audioEncoder().set(defaultAudioTrack);
                refreshUi(audioOptionCombo);
              } else if (Sets.newHashSet(ContainerFormats.MKV,
                          ContainerFormats.MP4)
                  .contains(currentPreset.muxer().get())) {
                currentPreset.audioEncoder().set(AudioEncoders.AAC);
              }
              break;
            default:
              break;
          }

          refreshUi(videoOptionCombo);
        }
      });
      // The audio feedback marks the audio combo and header, as the video feedback does for video.
      audioFeedback = new FieldFeedback(audioOptionCombo, audioHeader);
      audioLabel = new JLabel();
      container.add(audioLabel, "span 6, wmax pref");
      audioEditButton = new JButton(
          Resources.getString("TranscodingDialog.Settings.Buttons.Edit"));
      // The audio editor gets copy mode from the combo at click time, plus the live preset and
      // source info.
      audioEditButton.addActionListener(e -> audioEditorFactory.builder().listener(TranscodingDialog.this)
          .owner(TranscodingDialog.this).options(new AudioOptions()
              .copyMode(audioOptionCombo.getSelectedItem() == TrackProcessing.COPY))
          .source(sourceInfo)
          .preset(currentPreset).build().showDialog());
      container.add(audioEditButton, "span 2");
    } else {
      // Without audio an unbound feedback object keeps checkReady() and Feedbacks.combine free of
      // nulls.
      audioFeedback = new FieldFeedback();
    }

    trimLabel = UI.sectionLabel(Resources.getString("TranscodingDialog.Settings.Labels.Trimming"));
    container.add(trimLabel, gapLayout);
    // The combo starts at NONE; refreshUi() at the end of layout then selects the preset's trim
    // mode.
    trimModeCombo = new JComboBox<>(new ListComboBoxModel<>(TrimMode.values()));
    ComboBoxes.setLabels(trimModeCombo, trimMode ->
        trimMode == null ? "" : Resources.getString("TrimModePresets." + trimMode));
    trimModeCombo.setSelectedItem(TrimMode.NONE);
    // The source frame rate sets the timecode rate, or Timecodes.DEFAULT_RATE when the source has
    // none; a start timecode below overrides this with its own rate.
    TimecodeRate timeCodeFramesPerSecond =
        sourceInfo.getFrameRate() != null
            ? TimecodeRate.of(sourceInfo
            .getFrameRate().toRational())
            : Timecodes.DEFAULT_RATE;
    long initialTc = 0;
    Timecode firstTimeCode = sourceInfo.getStartTimecode();
    if (firstTimeCode != null) {
      // The start-frame offset comes from the source's first timecode; the zero-based setting
      // decides how it is counted.
      initialTc = Timecodes.startFrames(firstTimeCode.getRate(),
          firstTimeCode,
          settings.getSettings().getBoolean("zeroBasedTimeCode"));
      timeCodeFramesPerSecond = firstTimeCode.getRate();
    }

    boolean useDropFrame = settings.getSettings().getBoolean("useDropFrame");

    // The duration is converted at the chosen rate. Example: 10 seconds at 25 frames per second
    // gives endFrames 250.
    long endFrames = timeCodeFramesPerSecond.toFrames(sourceInfo.getDuration());
    // Both fields share the offset and rate. The start field is given 0 and endFrames - 1, the end
    // field endFrames twice, so by default they cover the whole source.
    startField = new TimecodeField(initialTc, 0, timeCodeFramesPerSecond, 0,
        endFrames - 1, useDropFrame);
    JLabel startLabel = new JLabel(
        Resources.getString("TranscodingDialog.Settings.Trimming.Labels.Start"));
    JLabel endLabel = new JLabel(
        Resources.getString("TranscodingDialog.Settings.Trimming.Labels.End"));
    endField = new TimecodeField(
        initialTc, endFrames, timeCodeFramesPerSecond, 0,
        endFrames, useDropFrame);
    // Labels and fields are grouped so every enable or disable below treats the four components
    // together.
    trimFields = new JComponent[] { startField, endField, startLabel, endLabel };
    // Disabled at first to match the initial NONE selection; updateTrimFields() turns them on for
    // other modes.
    ComponentUtils.setEnabled(false, trimFields);
    trimModeCombo.addItemListener(event -> {
      if (event.getStateChange() == ItemEvent.SELECTED) {
        log.debug("selected trim mode {}", trimModeCombo.getSelectedItem());
        currentPreset.trimMode().set((TrimMode) trimModeCombo.getSelectedItem());
        // The fields are enabled for any mode except NONE, then updateTrimFields() adjusts them
        // for the specific mode, trimming flags and input count.
        ComponentUtils.setEnabled(TrimMode.NONE != currentPreset.trimMode().get(),
            trimFields);

        updateTrimFields();
        refreshUi(trimModeCombo);
      }
    });
    container.add(trimModeCombo, expandGrowCcSpan2);
    container.add(startLabel, "span 6, split");
    container.add(startField, "wmin p");
    container.add(endLabel, "gapleft " + LayoutConstants.RELATED_GAP);
    container.add(endField, "wmin p");

    // validation status
    container.add((StatusPanel) statusFactory
            .builder()
            .validity(fileNamesValidProperty)
            .feedback(Feedbacks.combine(audioFeedback,
                videoFeedback)).build(),
        "newline, skip 2, span, gaptop " + LayoutConstants.UNRELATED_GAP);

    // A null trigger syncs every control to the preset and runs the first checkReady(), which
    // relies on saveAction from populate() and on sourceInfo.
    refreshUi(null);
  }

  private List<MuxerOption> availableMuxers()
  {
    // The preset's own option list wins when it is non-empty; otherwise each service muxer is
    // wrapped with its default extension.
    if (currentPreset.getMuxerOptions().isEmpty()) {
      return transcodeService.getMuxers().stream().map(MuxerOption::new).collect(Collectors.toList());
    }
    return currentPreset.getMuxerOptions();
  }

  private String outputFileName()
  {
    // Only the first input is used, and its item must be a LocalItem, or the cast fails.
    final File in = FileUtil.toFile((LocalItem) inputs.get(0).getItem());
    String ext = currentPreset.extension().get();
    // Example: input clip.mov with extension mp4 gives clip, a dash, the preset suffix and .mp4.
    return FileUtil.baseName(in.getName()) + "-" + PresetFileNames.suffix(currentPreset) + "." + ext;
  }

  private void refreshUi(Object trigger)
  {
    log.debug("updating UI, trigger: {}", trigger);

    // The name and preset properties are pushed first, so naming previews see the new extension
    // and preset before the checks below.
    refreshName();
    refreshPreset();

    // The control that started the change is skipped, so a user's selection is not overwritten
    // while its own listener runs.
    if (trigger != muxerCombo) {
      muxerCombo.setSelectedItem(currentPreset.muxer().get());
    }
    // Each description is cut to 80 characters with the cut at the end, so long summaries do not
    // widen the layout.
    UI.setText(containerLabel, TextUtils.truncate(SettingsSummary.describeContainer(currentPreset),
        80,
        AbbreviationPosition.END));
    if (sourceInfo.hasVideo()) {
      UI.setText(videoLabel, TextUtils.truncate(SettingsSummary.describeVideo(currentPreset, sourceInfo),
          80,
          AbbreviationPosition.END));

      // The edit button stays visible but is disabled while the stream is suppressed.
      videoEditButton.setEnabled(!currentPreset.suppressVideo().get());
      // A different selection fires the combo's listener, which calls refreshUi() again with the
      // combo as trigger, so the combo always matches the flags.
      if (trigger != videoOptionCombo) {
        // Suppress wins over copy, and only if neither is set does the combo show TRANSCODE.
        if (currentPreset.suppressVideo().get()) {
          videoOptionCombo
              .setSelectedItem(TrackProcessing.DISCARD);
        } else if (currentPreset.copyVideo().get()) {
          videoOptionCombo.setSelectedItem(TrackProcessing.COPY);
        } else {
          videoOptionCombo
              .setSelectedItem(TrackProcessing.TRANSCODE);
        }
      }
    }
    if (sourceInfo.hasAudio()) {
      UI.setText(audioLabel, TextUtils.truncate(SettingsSummary.describeAudio(currentPreset,
          sourceInfo),
          80,
          AbbreviationPosition.END));

      audioEditButton.setEnabled(!currentPreset.suppressAudio().get());
      if (trigger != audioOptionCombo) {
        if (currentPreset.suppressAudio().get()) {
          audioOptionCombo.setSelectedItem(TrackProcessing.DISCARD);
        } else if (currentPreset.copyAudio().get()) {
          audioOptionCombo.setSelectedItem(TrackProcessing.COPY);
        } else {
          audioOptionCombo.setSelectedItem(TrackProcessing.TRANSCODE);
        }
      }
    }

    // The trim fields are refreshed with the combo unless the combo itself triggered this, because
    // its listener already calls updateTrimFields().
    if (trigger != trimModeCombo) {
      trimModeCombo.setSelectedItem(currentPreset.trimMode().get());
      updateTrimFields();
    }

    // Validation runs last so it sees every change made above, and the summary then reflects the
    // final edit state.
    checkReady();
    updateSummary();
  }

  private void updateTrimFields()
  {
    try {
      final TrimMode trimMode = currentPreset.trimMode().get();
      // Disabled trimming hides the mode combo and its header as well as disabling the fields,
      // whatever mode the preset holds.
      if (flags.trimmingDisabled) {
        ComponentUtils.setEnabled(false, trimFields);
        trimModeCombo.setVisible(false);
        trimLabel.setVisible(false);
      } else if (trimMode == TrimMode.IN2OUT) {
        if (isSingleInput()) {
          TimecodeRate sourceFps = startField.getRate();
          TimecodeRate targetFps = endField.getRate();

          // The two rates are read from the fields, so the points are converted at the same rates
          // the fields display.
          ComponentUtils.setEnabled(true, trimFields);

          // use the clip's in and out points if set
          FileItem in = inputs.get(0).getItem();
          DescriptiveMetaData clip = in.getAspect(DescriptiveMetaData.class);
          AvMetadataHolder metadata = in.getAspect(AvMetadataHolder.class);

          MediaTime defaultIn =
              clip.getInPoint();
          MediaTime defaultOut =
              clip.getOutPoint();

          // A missing in point starts at zero; the out point is used only when both in and out
          // exist, otherwise the full duration applies. Example: in 2 s and no out gives 2 s to
          // the end.
          MediaTime sourceIn = defaultIn != null
              ? defaultIn : MediaTime.ZERO;
          MediaTime sourceOut =
              defaultIn != null && defaultOut != null
                  ? defaultOut : metadata.getDuration();

          // Frames are computed from the media time at each field's rate, so a 4 s in point at 25
          // fps shows frame 100.
          startField.setFrames(sourceIn.at(sourceFps).frames);
          endField.setFrames(sourceOut.at(targetFps).frames);
        } else {
          ComponentUtils.setEnabled(false, trimFields);
        }

        // Fields are read-only in this mode because the values come from the clip.
        ComponentUtils.setEditable(false, startField, endField);
      } else if (trimMode == TrimMode.GIVEN_LIMITS) {
        // GIVEN_LIMITS lets the user type the range; the values are read back in save().
        ComponentUtils.setEditable(true, startField, endField);
        if (isSingleInput()) {
          TimecodeRate sourceFps = startField.getRate();
          TimecodeRate targetFps = endField.getRate();

          Clip clip = inputs.get(0);
          AvMetadataHolder metadata =
              inputs.get(0).getItem().getAspect(AvMetadataHolder.class);

          MediaTime sourceIn = MediaTime
              .fromFrames(startField.getFrames(), sourceFps);
          MediaTime sourceOut = MediaTime
              .fromFrames(endField.getFrames(), targetFps);

          MediaTime defaultWindow = metadata
              .getDuration();

          // The fields count as untouched when they still span 0 to the full duration.
          boolean defaultWindowsInitial =
              sourceIn.equals(MediaTime.ZERO) && sourceOut.equals(defaultWindow);

          if (clip.isSubclip() && defaultWindowsInitial) {
            // when subclips are involved and the user did not make any custom
            // input, show the subclip range in the trimming fields
            MediaTime relativeIn = clip.getStart();
            // A subclip starting at 5 s with a duration of 3 s fills 5 s to 8 s. A duration of
            // zero or less extends to the full source duration.
            MediaTime relativeOut = clip.getDuration().isAfter(MediaTime.ZERO)
                ? relativeIn.plus(clip.getDuration())
                : defaultWindow;
            startField.setFrames(relativeIn.at(sourceFps).frames);
            endField.setFrames(relativeOut.at(targetFps).frames);
          }
        }

        ComponentUtils.setEnabled(true, trimFields);
      } else {
        ComponentUtils.setEnabled(false, trimFields);
      }
    } catch (Exception e) {
      // Any failure while reading clip metadata is reported instead of thrown, so a missing aspect
      // does not break the listener that called this.
      ErrorReporter.report(services, this, e);
    }
  }

  @Override
  protected void save()
  {
    // Naming preferences are stored before the frame-rate prompt, so they persist even if the user
    // cancels there.
    NamingPreferences.store(propertyBag, inputs.size(), settings.getSettings());

    // The frame-rate check is repeated here because checkReady() only warns; the user can still
    // stop the start at this point.
    if (hasBadFrameRateConversion()) {
      if (2 == MessageDialogs.confirm(this,
          Resources.getString("TranscodingDialog.MessageDialogs.BadFrameRateConversion.Message"),
          Resources.getString("TranscodingDialog.MessageDialogs.BadFrameRateConversion.Title"),
          2)) {
        return;
      }
    }

    // Auto-load is set only when the naming properties were not changed and the bag allows
    // auto-load.
    currentPreset.autoLoad().set(!propertyBag.isModified() && propertyBag.isAutoLoadEnabled());

    // Only an edited preset is stored as a transient copy, but the working copy always becomes the
    // store's current preset.
    if (isPresetEdited()) {
      log.debug("Preset has been edited, saving new transient");
      presetStore.saveTransient(currentPreset);
    }
    presetStore.setCurrent(currentPreset);

    List<Clip> inx = inputs;
    // With GIVEN_LIMITS and trimming allowed, each input is replaced by a clip of the typed range.
    // Every input gets the same range, read from the same two fields.
    if (currentPreset.trimMode().get() == TrimMode.GIVEN_LIMITS
        && !flags.trimmingDisabled) {
      List<Clip> sources = new ArrayList<>();
      for (Clip input : inputs) {
        MediaTime sourceIn = MediaTime
            .fromFrames(startField.getFrames(), startField.getRate());

        MediaTime sourceOut = MediaTime
            .fromFrames(endField.getFrames(),
                endField.getRate());

        // clip from the start point with the length up to the end point
        sources.add(Clip.of(input.getItem(), sourceIn, sourceOut.minus(sourceIn)));
      }
      // Otherwise the original inputs are submitted unchanged.
      inx = sources;
    }

    try {
      // The callback builds each output's name from the property bag; the second element of the
      // returned pair is the target file item.
      transcodeService.submit(currentPreset, inx, (input, splitIndex) -> {
        Pair result;
        try {
          result = filenameFactory.create(input, splitIndex, propertyBag);
        } catch (FileNamingException namingError) {
          log.warn("Exception computing filename for filename pattern '{}' and {}",
              new Object[] { propertyBag.getPattern(), input, namingError });
          // When naming fails, the exception's fallback pair is used, so the job still gets a
          // target.
          result = namingError.getFallback();
        }
        return (FileItem) result.b;
      }, mediaInfoByInput);
    } catch (IOException e) {
      // A submit error is reported to the owner window; super.save() below still runs afterwards.
      ErrorReporter.report(services, getOwner(), "Error submitting batch", e);
    }

    super.save();
  }

  final DialogResult createSavePresetDialog()
  {
    // The dialog receives this dialog twice, in two roles, and returns the result of showDialog().
    return new SavePresetDialog(this, this,
        Resources.getString("TranscodingDialog.SavePresetDialog.Title"),
        DialogOption.SHORT_MESSAGE,
        DialogOption.OK_BUTTON,
        DialogOption.CANCEL_BUTTON)
        .showDialog();
  }

  private boolean isPresetEdited()
  {
    // Objects.equal treats two nulls as equal, so an unset value on both sides does not count as
    // an edit. Fields not listed here never mark the preset as edited.
    return !Objects.equal(currentPreset.sampleRate().get(), originalPreset.sampleRate().get())
        || !Objects.equal(currentPreset.audioEncoder().get(), originalPreset.audioEncoder().get())
        || !Objects.equal(currentPreset.audioBitrate().get(), originalPreset.audioBitrate().get())
        || !Objects.equal(currentPreset.copyAudio().get(), originalPreset.copyAudio().get())
        || !Objects.equal(currentPreset.copyVideo().get(), originalPreset.copyVideo().get())
        || !Objects.equal(currentPreset.suppressAudio().get(), originalPreset.suppressAudio().get())
        || !Objects.equal(currentPreset.suppressVideo().get(), originalPreset.suppressVideo().get())
        || !Objects.equal(currentPreset.frameRate().get(),
            originalPreset.frameRate().get())
        || !Objects.equal(currentPreset.resolution().get(),
            originalPreset.resolution().get())
        || !Objects.equal(currentPreset.videoQuality().get(),
            originalPreset.videoQuality().get())
        || !Objects.equal(currentPreset.scaleMode().get(),
            originalPreset.scaleMode().get())
        || !Objects.equal(currentPreset.fieldOrder().get(),
            originalPreset.fieldOrder().get())
        || !Objects.equal(currentPreset.pixelFormat().get(),
            originalPreset.pixelFormat().get())
        || !Objects.equal(currentPreset.keyframeInterval().get(),
            originalPreset.keyframeInterval().get())
        || !Objects.equal(currentPreset.videoProfile().get(),
            originalPreset.videoProfile().get())
        || !Objects.equal(currentPreset.videoLevel().get(),
            originalPreset.videoLevel().get())
        || !Objects.equal(currentPreset.bitDepth().get(),
            originalPreset.bitDepth().get())
        || !Objects.equal(currentPreset.muxer().get(),
            originalPreset.muxer().get())
        || !Objects.equal(currentPreset.videoEncoder().get(), originalPreset.videoEncoder().get())
        || !Objects.equal(currentPreset.deinterlacing().get(),
            originalPreset.deinterlacing().get())
        || !Objects.equal(currentPreset.cropping().get(),
            originalPreset.cropping().get())
        || !Objects.equal(currentPreset.pixelFormat().get(),
            originalPreset.pixelFormat().get())
        || !Objects.equal(currentPreset.colorRange().get(),
            originalPreset.colorRange().get())
        || !Objects.equal(currentPreset.rotation().get(),
            originalPreset.rotation().get())
        || !Objects.equal(currentPreset.colorSpace().get(),
            originalPreset.colorSpace().get())
        || !Objects.equal(currentPreset.burnInTimecode().get(),
            originalPreset.burnInTimecode().get())
        || !Objects.equal(currentPreset.lut().get(),
            originalPreset.lut().get())
        || !Objects.equal(currentPreset.audioNormalization().get(),
            originalPreset.audioNormalization().get())
        || !Objects.equal(currentPreset.audioTrackHandling().get(),
            originalPreset.audioTrackHandling().get())
        || !Objects.equal(currentPreset.audioMapping().get(),
            originalPreset.audioMapping().get())
        || !Objects.equal(currentPreset.audioChannels().get(),
            originalPreset.audioChannels().get())
        || !Objects.equal(currentPreset.sampleFormat().get(),
            originalPreset.sampleFormat().get())
        || !Objects.equal(currentPreset.fastStart().get(),
            originalPreset.fastStart().get())
        || !Objects.equal(currentPreset.metadataHandling().get(),
            originalPreset.metadataHandling().get())
        || !Objects.equal(currentPreset.videoBitrate().get(),
            originalPreset.videoBitrate().get())
        || !Objects.equal(currentPreset.watermark().get(),
            originalPreset.watermark().get())
        || !Objects.equal(currentPreset.subtitles().get(),
            originalPreset.subtitles().get())
        || !Objects.equal(currentPreset.chapters().get(),
            originalPreset.chapters().get())
        || !Objects.equal(currentPreset.audioGain().get(),
            originalPreset.audioGain().get())
        || !Objects.equal(currentPreset.audioDelay().get(),
            originalPreset.audioDelay().get())
        || !Objects.equal(currentPreset.timecodeSource().get(),
            originalPreset.timecodeSource().get());
  }

  final void snapshotPreset()
  {
    // The working copy becomes the new baseline, so isPresetEdited() is false right after this
    // call.
    originalPreset = currentPreset;
    // A fresh copy is made so further edits do not change the new baseline.
    currentPreset = originalPreset.copy();
  }

  @Override
  public void onPresetChanged(Object source)
  {
    // The preset, settings and track callbacks all lead into refreshUi() with their source as
    // trigger, so that control keeps its selection.
    refreshUi(source);
  }

  @Override
  public void onSettingsChanged(Object source)
  {
    refreshUi(source);
  }

  @Override
  public void onTrackChanged(Object source)
  {
    refreshUi(source);
  }

  @Override
  public String getFileSizeHint()
  {
    // A size is estimated only for a single input; batches get an empty hint.
    if (isSingleInput()) {
      long fileSizeEstimate =
          transcodeService.estimateFileSize(currentPreset, inputs.get(0));

      // Positive estimates are shown with one decimal in the unit SizeUnit picks for that size,
      // while zero or a negative estimate shows nothing.
      return fileSizeEstimate > 0 ? "File size ~ "
          + SizeUnit.forSize(fileSizeEstimate).format(
          fileSizeEstimate, 1) : "";
    }
    return "";
  }
}
