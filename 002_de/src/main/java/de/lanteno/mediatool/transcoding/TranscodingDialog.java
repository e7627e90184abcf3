/*
 * Presents a Swing dialog in which the user adjusts a copy of an encoding preset for one or more
 * source items and then submits them to the transcoder. The constructor copies the preset and
 * picks the naming contexts, and run() must then create the binding properties, actions and
 * encoder defaults before the layout is built. canShow() holds the dialog back while input
 * analysis is pending and starts an AnalyzeWorker whose callback shows it. layoutContent() reads
 * sourceInfo to decide which rows exist. Every control listener hands its choice to the preset's
 * setting accessors and calls refreshUi(), which resyncs the other controls, the OK and Save
 * enablement, the size estimate and the title. onOk() records the preset, applies trim limits and
 * submits the job, with output files taken from the text field or the renamer.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.storage.AppStorage;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.PredicateFactory;
import de.lanteno.base.TextAlignment;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.base.Tuple;
import de.lanteno.collect.IterableUtils;
import de.lanteno.ffmpeg.ContainerFormats;
import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.math.MathUtils;
import de.lanteno.math.IntRational;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.CodecDescriptor;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.av.channel.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.channel.ChannelConfig;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.options.ChannelMappingMode;
import de.lanteno.media.components.options.EncoderEngine;
import de.lanteno.media.components.options.EncodingPreset;
import de.lanteno.media.components.options.FrameConversionMode;
import de.lanteno.media.components.options.FrameRateOption;
import de.lanteno.media.components.options.InputAnalysis;
import de.lanteno.media.components.options.MuxerOption;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.components.options.ScaleMode;
import de.lanteno.media.components.options.ScanType2;
import de.lanteno.media.components.options.Transcoder;
import de.lanteno.media.ui.DurationTextField;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.mediatool.RateUtil;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.naming.FileNamingForm;
import de.lanteno.mediatool.naming.NamingPreviewModelFactory;
import de.lanteno.mediatool.naming.RenameSettings;
import de.lanteno.mediatool.naming.Renamer;
import de.lanteno.mediatool.support.PresetNames;
import de.lanteno.mediatool.status.StatusBarComponent;
import de.lanteno.mediatool.status.StatusBarFactory;
import de.lanteno.mediatool.status.StatusBinding;
import de.lanteno.mediatool.status.StatusField;
import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.Size;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogEnablement;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.builder.DialogResult;
import de.lanteno.swing.builder.WritableDialogEnablement;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.util.ByteSizeFormat;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ThrowingRunnable so that run() performs the setup that layoutContent() and
 * refreshUi() rely on: the binding properties, the save actions and the default encoders.
 */
public class TranscodingDialog
        extends BaseDialog <EncodingPreset> implements ThrowingRunnable {

    public static final long VERSION = 7005L;
    public static final long BUILD_VERSION = 7008L;
    /**
     * Icon of the header menu button that holds the Save and Save As actions.
     */
    public static final Icon COG_ICON = SwingResources.getIcon("cog", Size.REGULAR, ThemeConstants.LIGHT_GRAY);

    // injects
    @Inject SwingApplication errorReporter;
    /**
     * Used only in onOk(): it stores an edited preset as transient and records each use of the
     * preset.
     */
    @Inject PresetManager presetStore;
    @Inject FeatureToggles settings;

    /**
     * Read once during layout for the "useDropFrame" flag that the start and end time fields are
     * built with.
     */
    @Inject private AppStorage preferences;
    @Inject MediaManager mediaService;
    /**
     * Supplies the container list when the preset defines no muxer options, the video encoder
     * list, the output size estimate and the final job submission.
     */
    @Inject Transcoder transcodeService;
    /**
     * Builds the file naming form, which is shown only when there is more than one input.
     */
    @Inject private NamingPreviewModelFactory trimControlFactory;
    @Inject private StatusBarFactory statusBarFactory;
    /**
     * Plans the target file for each input when there are several inputs; the single-file case
     * uses the text field instead.
     */
    @Inject private Renamer outputResolver;

    // bindings
    /**
     * The preset currently under edit.
     */
    EncodingPreset preset;
    /**
     * Registered as the TRANSCODING_SETTINGS variable in propertyBinder, so naming previews see
     * the preset object; syncPresetProperty() has to point it at the current copy again after
     * resetPreset() swaps objects.
     */
    private SimpleObjectProperty<EncodingPreset> presetProperty;
    /**
     * Registered as the EXTENSION variable in propertyBinder and filled from preset.formatName()
     * by syncFormatProperty(), which refreshUi() calls on every change.
     */
    private SimpleStringProperty formatProperty;

    /**
     * The loaded preset before any edits.
     */
    EncodingPreset originalPreset;

    /**
     * Copied from the constructor's iterable; a size of exactly one switches the dialog to the
     * single-file path (output text field, output validation, size estimate).
     */
    final List<SourceItem> inputs;

    /**
     * Must be set before layoutContent(), refreshUi(), updateReadyState() or
     * hasBadFrameRateConversion() runs, since each of them dereferences it without a null check.
     */
    InputAnalysis sourceInfo;
    /**
     * canShow() returns false while this is true and instead starts the analysis, whose callback
     * makes the dialog visible.
     */
    boolean needsAnalysis = true;
    Logger log = LoggerFactory.getLogger(TranscodingDialog.class);
    private JLabel videoSummaryLabel;
    private JLabel audioSummaryLabel;
    /**
     * May stay null; updateFileSizeLabels() checks both size labels before writing the estimate.
     */
    JLabel fileSizeLabel;
    JLabel secondaryFileSizeLabel;
    private JComboBox<MuxerOption> muxerCombo;
    private JButton editVideoButton;
    private JButton editAudioButton;
    private JComboBox<ScaleMode> trimModeCombo;
    private Action saveAction;
    private Action saveAsAction;
    private JXTextField outputField;
    private StatusField outputStatus;
    private DurationTextField startTimeField;
    private DurationTextField endTimeField;

    /**
     * The start and end fields and their labels, which are shown and hidden together as the trim
     * row's detail.
     */
    private JComponent[] trimComponents;
    /**
     * Only created when the source contains video; refreshUi() touches it only inside the
     * isContainsVideo branch.
     */
    JComboBox<AudioHandlingMode> videoTrackCombo;
    private StatusField videoStatus;
    JComboBox<AudioHandlingMode> audioTrackCombo;
    private StatusField audioStatus;
    /**
     * Option to fall back to when the user rejects an incompatible format; it is updated on each
     * deselect event of the muxer combo.
     */
    private MuxerOption previousMuxer;

    /**
     * The video encoder of the preset at setup, restored when switching back to transcoding.
     */
    VideoEncoder defaultVideoTrack;

    /**
     * The audio encoder of the preset at setup, restored when switching back to transcoding.
     */
    AudioCodecProfile defaultAudioTrack;
    /**
     * Replaced by the constructor argument when that is non-null. While its enabled flag is set,
     * the whole trim row stays hidden and onOk() does not apply the typed limits.
     */
    private OptionValue trimState = new OptionValue();
    private JLabel trimLabel;
    boolean sourcesChanged;
    /**
     * SUBCLIP_TRANSCODING when any input is clipped, otherwise TRANSCODING, and VIDEO in both
     * cases; it is fixed at construction and handed to propertyBinder.
     */
    private final ImmutableSet<Context> enabledFeatures;
    /**
     * Holds the naming contexts and the variable properties registered in run(); it is shared with
     * the naming form and with outputResolver.planRename so that both resolve the same variables.
     */
    private final RenameSettings propertyBinder;
    /**
     * OK enablement written by updateReadyState(); with several inputs, layoutContent() ANDs it
     * with the naming form's enablement.
     */
    private final WritableDialogEnablement readyFlag = new WritableDialogEnablement();
    /**
     * Created in layoutContent(), so refreshPresetLabel() and therefore refreshUi() can only run
     * after the layout.
     */
    private JLabel titleLabel;


    /**
     * Keeps the loaded preset as the baseline and works on a copy, so the preset must not be null.
     * The inputs are copied into a list, and afterAnalysis receives the working copy before any UI
     * exists.
     */
    @Inject
    public TranscodingDialog(Window owner,
                      EncodingPreset preset,
                      Iterable<SourceItem> inputs,
                      Consumer<EncodingPreset> afterAnalysis,
                      OptionValue trimState) {
        super(owner, Resources.getString("TranscodingDialog.Title"), DialogOption.CANCEL_BUTTON, DialogOption.OK_BUTTON);

        if (trimState != null) {
            this.trimState = trimState;
        }
        this.inputs = Lists.newArrayList(inputs);
        this.originalPreset = preset;
        this.sourcesChanged = false;
        // Editing a copy leaves originalPreset untouched, which is what isPresetEdited() diffs
        // against to decide on the edited suffix and the Save enablement.
        this.preset = preset.copy();

        // Any clipped input selects the subclip naming context for the whole batch; for example,
        // one clipped input among three still yields SUBCLIP_TRANSCODING.
        if (hasClips()) {
            enabledFeatures = ImmutableSet.of(Context.SUBCLIP_TRANSCODING,
                    Context.VIDEO);
        } else {
            enabledFeatures = ImmutableSet.of(Context.TRANSCODING,
                    Context.VIDEO);
        }
        propertyBinder = new RenameSettings(enabledFeatures);

        // Changes made here apply to the copy, so they already count as edits against
        // originalPreset.
        if (afterAnalysis != null) {
            afterAnalysis.accept(this.preset);
        }
    }

    /**
     * Must run before layoutContent(): the properties, the actions and previousMuxer are all
     * created here and are used by the layout, the listeners and refreshUi().
     */
    @Override
    public void run() {
        formatProperty = new SimpleStringProperty("");
        propertyBinder.addVariableWithProperty(
                VariableDefinition.EXTENSION, formatProperty);
        syncFormatProperty();
        presetProperty = new SimpleObjectProperty<EncodingPreset>();
        propertyBinder.addVariableWithProperty(
                VariableDefinition.TRANSCODING_SETTINGS, presetProperty);
        syncPresetProperty();
        // The initial enablement; layoutContent() replaces it with a combined one when there are
        // several inputs.
        setEnablement(readyFlag);

        // Throws NoSuchElementException through Optional.get when no option matches the preset's
        // muxer and format name.
        previousMuxer = findMuxerOption();
        // These encoders are snapshots that the TRANSCODE branches of the track combos restore
        // after the user has switched to copy or discard and back.
        defaultVideoTrack = preset.videoEncoder().c();
        defaultAudioTrack = preset.audioEncoder().c();

        saveAction = new ApplyAction(this, Resources.getString(
                "TranscodingDialog.Buttons.Save"));
        saveAsAction = new CancelAction(this, Resources.getString(
                "TranscodingDialog.Buttons.SaveAs") + "...");
        setOkText(Resources.getString("TranscodingDialog.Buttons.Start"));
    }

    /**
     * Matches on both the muxer descriptor and the file extension, because several options can
     * share one muxer with different extensions (the renderer tells them apart by extension). If
     * nothing matches, Optional.get throws.
     */
    private MuxerOption findMuxerOption() {
        return getMuxers().stream()
                .filter(m -> m.getMuxer().equals(preset.muxer().c())
                        && m.getFileExtension().equals(preset.formatName().c()))
                .findFirst()
                .get();
    }

    private void syncFormatProperty() {
        formatProperty.setValue(preset.formatName().c());
    }

    private void syncPresetProperty() {
        presetProperty.setValue(preset);
    }

    /**
     * Returns false and starts the analysis when it is needed; the callback then checks the audio
     * mapping and calls setVisible(true). This method does not change needsAnalysis, so the
     * returned value reflects its state at the time of the call.
     */
    @Override
    protected boolean canShow() {
        boolean analysisNeeded = needsAnalysis;
        if (analysisNeeded) {
            runWithAnalysis(() -> {
                // The null check on the mapping comes before the compatibility test because
                // isAudioMappingCompatible() dereferences the mapping. The prompt appears only for
                // a custom mapping that the analysed tracks cannot satisfy.
                if (preset.channelMappingMode().c().equals(ChannelMappingMode.CUSTOM_MAPPING)
                        && preset.audioMapping().c() != null
                        && !isAudioMappingCompatible(sourceInfo)) {

                    int result = JOptionPane.showConfirmDialog(getOwner(),
                            Resources.getString("TranscodingDialog.MessageDialogs.IncompatibleAudioTrackHandling.Message"),
                            Resources.getString("TranscodingDialog.MessageDialogs.IncompatibleAudioTrackHandling.Title"),
                            JOptionPane.OK_CANCEL_OPTION);
                    // If the user declines, the callback returns before setVisible, so the dialog
                    // is never shown.
                    if (result != JOptionPane.OK_OPTION) {
                        return;
                    }

                    // Accepting the prompt replaces the custom mapping with KEEP_LAYOUT and clears
                    // it; the change counts as an edit in isPresetEdited().
                    preset.channelMappingMode().a(ChannelMappingMode.KEEP_LAYOUT);
                    preset.audioMapping().a(null);
                }

                setVisible(true);
            });
        }
        return !analysisNeeded;
    }

    /**
     * Every channel reference of every config must name a track that appears among the analysed
     * track entries, at a position below that track's channel count. For example, entries [(1, two
     * channels)] accept track 1 position 1 but reject track 1 position 2, because 2 < 2 is false.
     * It returns false when the analysis has no track entries, and true for any mode other than
     * CUSTOM_MAPPING.
     */
    private boolean isAudioMappingCompatible(InputAnalysis sourceInfo) {
        if (ChannelMappingMode.CUSTOM_MAPPING.equals(preset.channelMappingMode().c())) {
            List<Tuple<Integer, ChannelLayout>> entries = sourceInfo.getTrackEntries();
            if (entries == null) {
                return false;
            }
            AudioMapping mapping = preset.audioMapping().c();

            for (ChannelConfig c : mapping.getConfigs()) {
                for (ChannelRef channel : c.getChannels()) {
                    boolean matchesInput = entries.stream()
                            .anyMatch(e -> channel.getTrack() == e.left.intValue()
                                    && channel.getPosition() < e.right.getChannelCount());
                    if (!matchesInput) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The progress dialog is shown before the worker starts; the worker receives the monitor and
     * the callback that should run once the analysis is done.
     */
    private void runWithAnalysis(Runnable callback) {
        ProgressDialog monitor = new ProgressDialog(getOwner(),
                Resources.getString("TranscodingDialog.ProgressMonitor.AnalyzeInput"));
        monitor.show();
        new AnalyzeWorker(this, monitor, callback).execute();
    }

    private boolean isSingleFile() {
        return inputs.size() == 1;
    }

    /**
     * True as soon as any input reports isClipped().
     */
    private boolean hasClips() {
        return Iterables.any(inputs, i -> i.isClipped());
    }

    /**
     * Returns false early when the frame rate follows the source, when there is no video, or when
     * the conversion mode is CONFORM, BLEND or AUTOMATIC. Otherwise it checks each allowed source
     * rate against the target it resolves to and stops at the first conversion factor that is not
     * whole.
     */
    private boolean hasBadFrameRateConversion() {
        if (preset.frameRateOption().c() == FrameRateOption.LIKE_SOURCE) {
            return false;
        }
        if (!sourceInfo.isContainsVideo()) {
            return false;
        }
        if (preset.frameConversionMode().c() == FrameConversionMode.CONFORM
                || preset.frameConversionMode().c() == FrameConversionMode.BLEND
                || preset.frameConversionMode().c() == FrameConversionMode.AUTOMATIC) {
            return false;
        }

        // check for scan type conversions
        ScanType2 scanType = preset.scanType().c();

        boolean problemDetected = false;
        for (FrameRate sourceRate : sourceInfo.getAllowedFrameRates()) {
            FrameRate targetRate = preset.frameRateOption().resolve(sourceRate);

            // matching rates, or progressive targets of interlaced output from interlaced sources, need no further check
            double approximateRate = targetRate.doubleValue();
            double approximateSource = sourceRate.doubleValue();
            // Rates within 0.00006 of each other count as unchanged. An interlaced scan type
            // paired with a progressive target and an interlaced or default source rate is also
            // skipped.
            if (MathUtils.approxEquals(approximateRate, approximateSource, 0.00006)
                    || (Sets.newHashSet(ScanType2.INTERLACED_BOTTOM_FIELD_FIRST, ScanType2.INTERLACED_TOP_FIELD_FIRST).contains(scanType)
                    && targetRate.getKind().equals(FrameRate.KIND_PROGRESSIVE)
                    && (sourceRate.getKind().equals(FrameRate.KIND_INTERLACED) || sourceRate.equals(FrameRate.DEFAULT)))) {
                continue;
            }

            // from source to target
            IntRational outRatio = MathUtils.ratio(sourceRate, targetRate);
            outRatio = outRatio.multiply(MathUtils.inverseRatio(sourceRate, targetRate).reciprocal());
            log.trace("frame rate conversion {} -> {}", sourceRate, targetRate);

            // a conversion factor that is not a whole number leads to dropped / duplicate frames
            if (!MathUtils.approxEquals(outRatio.intValue(), outRatio.doubleValue(), 0.0002d)) {
                log.debug("bad frame rate conversion of factor {}", outRatio);
                problemDetected = true;
                break;
            }
        }
        return problemDetected;
    }

    /**
     * Builds the label from originalPreset's name and adds the localized edited suffix only when
     * isPresetEdited() is true. The endsWith guard keeps the suffix from appearing twice if the
     * formatted text already ends with it.
     */
    protected String buildPresetLabel() {
        String result = Resources.formatText("TranscodingDialog.Settings.Labels.Preset",
                originalPreset.getName());
        String suffix = " (" + Resources.getString("EditedSuffix") + ")";
        if (isPresetEdited() && !result.endsWith(suffix)) {
            result += suffix;
        }
        return result;
    }

    protected void refreshPresetLabel() {
        titleLabel.setText(buildPresetLabel());
    }

    /**
     * Recomputes OK enablement. It starts from preset.isPlayable(), clears both track statuses,
     * validates the output file in the single-file case, and then rejects any transcoded track
     * whose codec is missing from the muxer's component list. A null component list skips that
     * check. It finishes by writing readyFlag and the Save enablement.
     */
    final void updateReadyState() {
        boolean playable = preset.isPlayable();
        boolean singleFile = isSingleFile();

        videoStatus.clear();
        audioStatus.clear();

        if (singleFile) {
            validateOutputFile();
        }

        Descriptor muxer = preset.muxer().c();
        if (muxer != null) {
            // Only transcoded streams are checked; a copied stream is not tested against the
            // container's components here.
            if (!preset.copyVideo().c() && preset.videoEncoder().c() != null
                    && muxer.getComponents() != null
                    && !muxer.getComponents().contains(preset.videoEncoder().c().getCodec())) {

                playable = false;
                String error = String.format(Resources.getString("TranscodingDialog.Warnings.CopyVideoStream"),
                        preset.videoEncoder().c().getCodec().getDisplayName(), muxer.getCodec().getName());
                videoStatus.setError(error);
            }

            if (!preset.copyAudio().c() && preset.audioEncoder().c() != null
                    && muxer.getComponents() != null
                    && !muxer.getComponents().contains(preset.audioEncoder().c().getCodec())) {

                playable = false;
                String error = String.format(Resources.getString("TranscodingDialog.Warnings.CopyAudioStream"),
                        preset.audioEncoder().c().getCodec().getDisplayName(), muxer.getCodec().getName());
                audioStatus.setError(error);
            }
        }

        if (preset.trimMode().c() != ScaleMode.NONE
                && preset.copyVideo().c()
                && sourceInfo.getSourceVideoCodec() != null
                && !sourceInfo.getSourceVideoCodec().isSupported()) {
            // trimming a copied video stream of such a codec is not flagged
        }

        // The frame rate warning is added only when no codec error was set on the video status.
        if (videoStatus.isClear()) {
            if (hasBadFrameRateConversion()) {
                String problem = Resources.getString("TranscodingDialog.Warnings.BadFrameRateConversion");
                videoStatus.setWarning(problem);
            }
        }

        // In single-file mode an output path error blocks OK, while an overwrite warning does not,
        // because only hasError() is consulted.
        if (singleFile) {
            if (playable) {
                playable = !outputStatus.hasError();
            }
        }

        log.debug("ready check says: {}", playable);
        readyFlag.setOkEnabled(playable);
        updateSaveEnabled();
    }

    /**
     * The checks run in order and the first one that matches decides. A blank field or an existing
     * non-file path is an error, then an unwritable location, then a path equal to the input. An
     * existing other file only raises a warning.
     */
    private void validateOutputFile() {
        File output = getOutputFile();
        File input = getInputFile();
        outputStatus.clear();
        if (output == null || (output.exists() && !output.isFile())) {
            outputStatus.setError(Resources.getString("TranscodingDialog.Errors.OutputFileMustBeSpecified"));
        } else if (!FileUtils.canWriteNearest(output)) {
            outputStatus.setError(Resources.getString("TranscodingDialog.Errors.OutputFileNotWriteable"));
        } else if (input.equals(output)) {
            outputStatus.setError(Resources.getString("TranscodingDialog.Errors.OverwritesInputFile"));
        } else if (output.exists()) {
            outputStatus.setWarning(Resources.getString("TranscodingDialog.Errors.OverwritesExistingFile"));
        }
    }

    /**
     * Save is offered only when something differs from the loaded preset and that preset reports
     * itself savable.
     */
    final void updateSaveEnabled() {
        saveAction.setEnabled(isPresetEdited() && originalPreset.isSavable());
    }


    /**
     * Requires run() to have been called and sourceInfo to be set. It lays out the destination (a
     * text field for one input, a naming form for several), a header with the settings menu, the
     * format row, video and audio rows only for track types the source has, the trim row and the
     * status bar, then syncs everything through refreshUi(null).
     */
    @Override
    protected void layoutContent(Container parent) {
        parent.setLayout(new MigLayout(LayoutConstants.dialogLayout(),
                LayoutConstants.createRowConstraints(12)));

        // header
        parent.add(new JLabel(Resources.getString("TranscodingDialog.Destinations.Labels.Destination")),
                new CC().wrap(String.valueOf(6)).span());
        parent.add(new JSeparator(), new CC().wrap().span().growX().gapBottom(String.valueOf(10)));

        // transcoding destinations
        CC labelCC = UI.rightAlignConstraints().span(2).newline();
        CC valueCC = new CC().growX().span(2);

        ObservableValue<Boolean> namingEnablement;
        // The single input's default output name becomes the field's initial text; document edits
        // are reported to an UpdateListener.
        if (isSingleFile()) {
            File input = getDefaultOutputFile();
            JLabel outputLabel = UI.createFieldLabel(Resources.getString("TranscodingDialog.Destinations.Labels.OutputFile"));
            outputField = new JXTextField();
            outputField.setText(input.getAbsolutePath());
            outputStatus = new StatusField(outputField, outputLabel);
            outputField.getDocument().addDocumentListener(new UpdateListener(this));
            // Pressing Enter in the field clicks OK, but only when OK is currently enabled.
            outputField.addActionListener(ev -> {
                if (okButton.isEnabled()) {
                    okButton.doClick();
                }
            });
            parent.add(outputLabel, labelCC);
            parent.add(outputField, "span 8, growx");
            JButton fileSelectButton = new JButton(Resources.getString("TranscodingDialog.Destinations.Buttons.SelectFile"));
            // Opens the save dialog in the input's folder, prefilled with the current output name.
            // A chosen name without an extension gets "." plus the muxer's first tag appended, and
            // the result is resolved against the directory the user picked.
            fileSelectButton.addActionListener(e -> {
                Window parentWindow = SwingEvents.findWindow(e);
                FileDialog dialog = FileDialogFactory.createFileDialog(parentWindow,
                        Resources.getString("TranscodingDialog.Destinations.FileDialog.Title"),
                        FileDialog.SAVE);

                File parentFolder = input.getParentFile();
                if (parentFolder != null) {
                    dialog.setDirectory(parentFolder.getAbsolutePath());
                }
                File outputFile = getOutputFile();
                if (outputFile != null) {
                    dialog.setFile(outputFile.getName());
                }
                dialog.setVisible(true);
                String fileName = dialog.getFile();
                if (fileName != null) {
                    if (FileUtils.getExtension(fileName) == null && preset.muxer().c() != null) {
                        fileName += "." + preset.muxer().c().getTags().get(0);
                    }
                    outputField.setText(new File(new File(dialog.getDirectory()), fileName).getAbsolutePath());
                }
            });
            parent.add(fileSelectButton, "span 2");

            // A constant false property stands in for the naming form's enablement, since the
            // single-file case has no naming form.
            namingEnablement = new SimpleBooleanProperty(false);
            StatusBarComponent fileSizeComponent = statusBarFactory.createBuilder()
                    .withValue(namingEnablement)
                    .withBinding(StatusBinding.of(outputStatus))
                    .build();
            parent.add(fileSizeComponent, "newline, skip 2, span, gaptop 6");
        } else {
            // With several inputs, OK needs both readyFlag and the naming form's enablement; this
            // combined enablement replaces the one set in run().
            WritableDialogEnablement namingForm = new WritableDialogEnablement();

            FileNamingForm trimControl = trimControlFactory.createBuilder()
                    .withInputs(inputs)
                    .withRenamer(propertyBinder)
                    .withEnablement(namingForm)
                    .build();
            parent.add(trimControl, "span");

            // When the naming form turns invalid, the ready state is recomputed so that the
            // statuses and Save enablement follow.
            trimControl.getEnablement().addListener((o, oldValue, newValue) -> {
                if (!newValue) {
                    updateReadyState();
                }
            });
            setEnablement(DialogEnablement.and(readyFlag, namingForm));
            namingEnablement = trimControl.getEnablement();
        }

        // headline
        titleLabel = new JLabel(buildPresetLabel());
        parent.add(titleLabel, "span, split, newline 20");
        // The menu is cleared and refilled each time it is built, so it always holds the same two
        // actions with their current enablement.
        parent.add(new MenuButton(COG_ICON, true, m -> {
            m.removeAll();
            m.add(saveAction);
            m.add(saveAsAction);
        }).build(), "gaptop 2");
        parent.add(new JSeparator(), "span, newline 0, growx, gapbottom 10");

        // file format
        parent.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.Settings.Labels.FileFormat")), labelCC);
        List<MuxerOption> muxers = getMuxers();
        muxerCombo = new JComboBox<>(muxers.toArray(new MuxerOption[muxers.size()]));
        // Shows the localized muxer name when the option's extension equals the muxer's first tag,
        // otherwise the extension upper-cased. Locale.ENGLISH keeps the upper-casing independent
        // of the default locale.
        muxerCombo.setRenderer(ListRenderers.create(m -> {
            MuxerOption option = (MuxerOption) m;
            Descriptor dsc = option.getMuxer();
            return (dsc.getTags().get(0).equals(option.getFileExtension()))
                    ? Resources.getString("Muxers." + dsc.getName())
                    : option.getFileExtension().toUpperCase(Locale.ENGLISH);
        }));
        muxerCombo.setEnabled(preset.muxer().d());
        muxerCombo.setSelectedItem(findMuxerOption());

        // The streamable checkbox is visible only for MOV and MP4 containers, and the muxer
        // listener re-evaluates its visibility on every format change.
        final JCheckBox streamable = new JCheckBox(Resources.getString("TranscodingDialog.Settings.Labels.Streamable"));
        streamable.setSelected(preset.streamable().c());
        streamable.addItemListener(e -> {
            preset.streamable().a(streamable.isSelected());
            refreshUi(streamable);
        });
        SwingHelper.setComponentsVisible(PredicateFactory.anyOf(ContainerFormats.MOV, ContainerFormats.MP4).apply(preset.muxer().c()),
                streamable);

        // On a deselect event it only remembers the old option. On a select event it asks for
        // confirmation when the current video encoder's codec is missing from the new muxer's
        // components, then passes the muxer and extension to the preset, swaps the output file's
        // extension and suppresses track types the container cannot hold.
        muxerCombo.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                log.debug("deselected muxer option {}", e.getItem());
                previousMuxer = (MuxerOption) e.getItem();
                return;
            }

            MuxerOption muxerOption = (MuxerOption) muxerCombo.getSelectedItem();
            Descriptor newMuxer = muxerOption.getMuxer();

            if (preset.videoEncoder().c() != null
                    && newMuxer.getComponents() != null
                    && !newMuxer.getComponents().contains(preset.videoEncoder().c().getCodec())) {

                int choice = JOptionPane.showConfirmDialog(this,
                        Resources.getString("TranscodingDialog.Settings.Warnings.FormatNotSupported"),
                        Resources.getString("TranscodingDialog.Settings.Warnings.FormatIncompatibility"),
                        JOptionPane.OK_CANCEL_OPTION);
                if (choice != JOptionPane.OK_OPTION) {
                    // The revert is queued with invokeLater so that it runs after the current
                    // selection event has finished, not in the middle of it.
                    SwingUtilities.invokeLater(() -> muxerCombo.setSelectedItem(previousMuxer));
                    return;
                }
            }

            log.debug("muxer changed to {}, event {}", muxerOption, e);
            preset.muxer().a(newMuxer);
            preset.formatName().a(muxerOption.getFileExtension());

            if (isSingleFile()) {
                File outputFile = getOutputFile();
                log.debug("output file is {}", outputFile);
                if (outputFile != null) {
                    File actual = FileUtils.withExtension(outputFile, muxerOption.getFileExtension());
                    log.debug("resetting file extension {}", actual);
                    preset.outputFile().a(actual);
                    outputField.setText(actual.getAbsolutePath());
                }
            }

            // Suppression is only switched on here; choosing a format that does support the track
            // type later does not switch it off again in this listener.
            if (!newMuxer.getCodec().getMediaTypes().contains(MediaType.VIDEO)) {
                log.debug("suppressing video");
                preset.suppressVideo().a(true);
            }

            if (!newMuxer.getCodec().getMediaTypes().contains(MediaType.AUDIO)) {
                log.debug("suppressing audio");
                preset.suppressAudio().a(true);
            }

            boolean moov = PredicateFactory.anyOf(ContainerFormats.MOV, ContainerFormats.MP4).apply(newMuxer);
            log.debug("muxer supports faststart: {}", moov);
            SwingHelper.setComponentsVisible(moov, streamable);
            // Leaving MOV or MP4 clears the checkbox, whose item listener passes false to the
            // preset's streamable setting.
            if (!moov) {
                streamable.setSelected(false);
            }
            // The muxer combo is passed as the trigger so that refreshUi() does not reset the
            // selection the user just made.
            refreshUi(muxerCombo);
        });
        parent.add(muxerCombo, valueCC);
        parent.add(streamable, "growx, span");

        // video
        if (sourceInfo.isContainsVideo()) {
            JLabel videoLabel = UI.createFieldLabel(Resources.getString("TranscodingDialog.Settings.Labels.Video"));
            parent.add(videoLabel, labelCC);

            videoTrackCombo = new JComboBox<>(AudioHandlingMode.values());
            videoTrackCombo.setRenderer(ListRenderers.create(m -> Resources.getString("TrackProcessingOption." + m)));

            videoTrackCombo.setEnabled(preset.suppressVideo().d() && preset.copyAudio().d());
            videoTrackCombo.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AudioHandlingMode selected = (AudioHandlingMode) videoTrackCombo.getSelectedItem();
                    // The pipeline engine allows editing for copied video as well as transcoded
                    // video; other engines allow it only for transcoding.
                    if (preset.encoderEngine().c() == EncoderEngine.PIPELINE) {
                        editVideoButton.setVisible(Sets.newHashSet(AudioHandlingMode.TRANSCODE,
                                AudioHandlingMode.COPY).contains(selected));
                    } else {
                        editVideoButton.setVisible(selected == AudioHandlingMode.TRANSCODE);
                    }

                    switch (selected) {
                        // Restores the encoder captured in run(). If there is none, it looks for a
                        // registered encoder whose codec equals the source's video codec, and
                        // leaves the encoder unchanged when nothing matches.
                        case TRANSCODE:
                            preset.suppressVideo().a(false);
                            preset.copyVideo().a(false);
                            if (defaultVideoTrack != null) {
                                preset.videoEncoder().a(defaultVideoTrack);
                                refreshUi(videoTrackCombo);
                            } else {
                                if (sourceInfo.getSourceVideoCodec() != null) {
                                    VideoEncoder codec = IterableUtils.find(transcodeService.getVideoCodecs(),
                                            i -> i.getCodec().equals(sourceInfo.getSourceVideoCodec()));
                                    if (codec != null) {
                                        preset.videoEncoder().a(codec);
                                        refreshUi(videoTrackCombo);
                                    }
                                }
                            }
                            break;
                        case COPY:
                            preset.suppressVideo().a(false);
                            preset.copyVideo().a(true);
                            break;
                        case DISCARD:
                            preset.suppressVideo().a(true);
                            preset.copyVideo().a(false);
                            break;
                        default:
                            break;
                    }
                    // The combo passes itself as the trigger so that refreshUi() does not set its
                    // selection again while the event is still being handled.
                    refreshUi(videoTrackCombo);
                }
            });
            videoSummaryLabel = new JLabel();
            editVideoButton = new JButton(Resources.getString("TranscodingDialog.Settings.Buttons.Edit"));
            editVideoButton.addActionListener(e -> new VideoSettingsDialog(this).showAndGetResult());
            videoStatus = new StatusField(videoTrackCombo, videoLabel);
            parent.add(videoTrackCombo, valueCC);
            parent.add(videoSummaryLabel, "span 6, wmax pref");
            parent.add(editVideoButton, "span 2");
        } else {
            videoStatus = new StatusField();
        }

        // audio
        if (sourceInfo.isContainsAudio()) {
            JLabel audioLabel = UI.createFieldLabel(Resources.getString("TranscodingDialog.Settings.Labels.Audio"));
            parent.add(audioLabel, labelCC);
            audioTrackCombo = new JComboBox<>(AudioHandlingMode.values());
            audioTrackCombo.setRenderer(ListRenderers.create(m -> Resources.getString("TrackProcessingOption." + m)));
            parent.add(audioTrackCombo, valueCC);
            audioTrackCombo.setEnabled(preset.suppressAudio().d() && preset.copyAudio().d());
            audioTrackCombo.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The edit button is visible only while TRANSCODE is selected.
                    editAudioButton.setVisible(PredicateFactory.anyOf(AudioHandlingMode.TRANSCODE).apply(
                            (AudioHandlingMode) audioTrackCombo.getSelectedItem()));

                    AudioHandlingMode selected = (AudioHandlingMode) e.getItem();
                    switch (selected) {
                        case TRANSCODE:
                            preset.suppressAudio().a(false);
                            preset.copyAudio().a(false);
                            // Without a captured default encoder, MXF and MOV containers get
                            // 24-bit little-endian PCM; for any other container the encoder is
                            // left unchanged.
                            if (defaultAudioTrack != null) {
                                preset.audioEncoder().a(defaultAudioTrack);
                                refreshUi(audioTrackCombo);
                            } else if (Sets.newHashSet(ContainerFormats.MXF, ContainerFormats.MOV).contains(preset.muxer().c())) {
                                preset.audioEncoder().a(FfmpegEncoderRegistry.PCM_24LE);
                            }
                            break;
                        case COPY:
                            preset.suppressAudio().a(false);
                            preset.copyAudio().a(true);
                            break;
                        case DISCARD:
                            preset.suppressAudio().a(true);
                            preset.copyAudio().a(false);
                            break;
                        default:
                            break;
                    }
                    refreshUi(videoTrackCombo);
                }
            });
            audioStatus = new StatusField(audioTrackCombo, audioLabel);
            audioSummaryLabel = new JLabel();
            parent.add(audioSummaryLabel, "span 6, wmax pref");
            editAudioButton = new JButton(Resources.getString("TranscodingDialog.Settings.Buttons.Edit"));
            editAudioButton.addActionListener(e -> new AudioSettingsPanel(this).showAndGetResult());
            parent.add(editAudioButton, "span 2");
        } else {
            audioStatus = new StatusField();
        }

        trimLabel = UI.createFieldLabel(Resources.getString("TranscodingDialog.Settings.Labels.Trimming"));
        parent.add(trimLabel, labelCC);
        trimModeCombo = new JComboBox<>(ScaleMode.values());
        trimModeCombo.setRenderer(ListRenderers.create(m -> Resources.getString("TrimModePresets." + m)));
        trimModeCombo.setSelectedItem(ScaleMode.NONE);
        // The time fields count in the source frame rate's time base when one is known, otherwise
        // in RateUtil.DEFAULT_RATE.
        TimeBase clock = sourceInfo.getSourceFrameRate() != null
                ? TimeBase.fromRate(sourceInfo.getSourceFrameRate().getRational())
                : RateUtil.DEFAULT_RATE;
        boolean dropFrame = preferences.getDataStore().getBoolean("useDropFrame");
        // The analysed minimum duration in ticks is the upper bound of both fields and the initial
        // end value; the start field begins at 0.
        long ticks = clock.toTicks(sourceInfo.getMinDuration());
        startTimeField = new DurationTextField(0L, clock, 0L, ticks, dropFrame);
        JLabel startTimeLabel = new JLabel(Resources.getString("TranscodingDialog.Settings.Trimming.Labels.Start"));
        JLabel endTimeLabel = new JLabel(Resources.getString("TranscodingDialog.Settings.Trimming.Labels.End"));
        endTimeField = new DurationTextField(ticks, clock, 0L, ticks, dropFrame);
        trimComponents = new JComponent[]{startTimeField, endTimeField, startTimeLabel, endTimeLabel};
        // The trim fields start hidden; updateTrimState() decides whether they are shown for the
        // selected mode.
        SwingHelper.setComponentsVisible(false, trimComponents);
        // On selection it passes the mode to the preset, shows the fields for any mode other than
        // NONE, lets updateTrimState() refine that, then refreshes with this combo as the trigger.
        trimModeCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                log.debug("selected trim mode {}", trimModeCombo.getSelectedItem());
                preset.trimMode().a((ScaleMode) trimModeCombo.getSelectedItem());
                SwingHelper.setComponentsVisible(ScaleMode.NONE != preset.trimMode().c(),
                        trimComponents);
                updateTrimState();
                refreshUi(trimModeCombo);
            }
        });
        parent.add(trimModeCombo, valueCC);
        parent.add(startTimeLabel, "span 6, split");
        parent.add(startTimeField, "wmin p");
        parent.add(endTimeLabel, "gapleft 10");
        parent.add(endTimeField, "wmin p");

        // Shows the audio and video statuses, bound to the same enablement value as the
        // destination section.
        StatusBarComponent fileSizeComponent = statusBarFactory.createBuilder()
                .withValue(namingEnablement)
                .withBinding(StatusBinding.of(audioStatus, videoStatus))
                .build();
        parent.add(fileSizeComponent, "newline, skip 2, span, gaptop 6");

        // get it all up to date
        refreshUi(null);
    }

    /**
     * Falls back to every container the transcoder offers, each wrapped as a MuxerOption, when the
     * preset defines no muxer options of its own.
     */
    private List<MuxerOption> getMuxers() {
        if (preset.muxerOptions().isEmpty()) {
            return transcodeService.getContainers().stream()
                    .map(MuxerOption::new)
                    .collect(Collectors.toList());
        }
        return preset.muxerOptions();
    }

    /**
     * Takes the first input, whose item must be a RegularFile, or the cast fails.
     */
    private File getDefaultOutputFile() {
        // For example, /media/clip.mov with a preset file name of P and format name mp4 gives
        // /media/clip-P.mp4, assuming removeExtension drops ".mov".
        File input = FileUtils.fromContent((RegularFile) inputs.get(0).getItem());
        File parentFolder = input.getParentFile();
        String format = preset.formatName().c();

        return new File(parentFolder,
                FileUtils.removeExtension(input.getName())
                        + "-"
                        + PresetNames.toFileName(preset)
                        + "."
                        + format);
    }

    /**
     * The single input's item must be a RegularFile; the precondition throws IllegalStateException
     * when there are several inputs.
     */
    private File getInputFile() {
        Preconditions.checkState(isSingleFile(),
                "getInputFile can only be called in the single-file case");
        return FileUtils.fromContent((RegularFile) inputs.get(0).getItem());
    }

    /**
     * Returns null for a null or blank field so that validateOutputFile() reports a missing
     * output. Otherwise the trimmed text is resolved against the input file's folder.
     */
    private File getOutputFile() {
        Preconditions.checkState(isSingleFile(),
                "getOutputFile can only be called in the single-file case");
        String name = outputField.getText();
        if (name == null) {
            return null;
        }
        if (name.trim().length() == 0) {
            return null;
        }
        File result = FileUtils.resolve(getInputFile().getParentFile(), new File(name.trim()));
        return result;
    }

    /**
     * The argument names the control whose listener triggered the update; that control is not set
     * again, which prevents a listener from having its own selection reset during its event. The
     * properties are synced first so naming variables see the current preset, and the readiness,
     * size and title updates come last because they depend on the synced combos.
     */
    private void refreshUi(Object ignore) {
        log.debug("updating UI, trigger: {}", ignore);
        syncFormatProperty();
        syncPresetProperty();

        if (ignore != muxerCombo) {
            muxerCombo.setSelectedItem(preset.muxer().c());
        }

        if (sourceInfo.isContainsVideo()) {
            // The summary is fitted to 80 characters with TextAlignment.END before being set as
            // HTML, and editing is disabled while video is suppressed.
            UI.setHtmlText(videoSummaryLabel, Interpolator.fit(TranscodeSummary.videoSummary(preset, sourceInfo), 80, TextAlignment.END));
            editVideoButton.setEnabled(!preset.suppressVideo().c());

            if (ignore != videoTrackCombo) {
                // Suppression takes precedence over copying: suppressed maps to DISCARD, otherwise
                // copy maps to COPY, otherwise TRANSCODE.
                if (preset.suppressVideo().c()) {
                    videoTrackCombo.setSelectedItem(AudioHandlingMode.DISCARD);
                } else {
                    if (preset.copyVideo().c()) {
                        videoTrackCombo.setSelectedItem(AudioHandlingMode.COPY);
                    } else {
                        videoTrackCombo.setSelectedItem(AudioHandlingMode.TRANSCODE);
                    }
                }
            }
        }
        if (sourceInfo.isContainsAudio()) {
            UI.setHtmlText(audioSummaryLabel, Interpolator.fit(TranscodeSummary.audioSummary(preset, sourceInfo), 80, TextAlignment.END));
            editAudioButton.setEnabled(!preset.suppressAudio().c());

            if (ignore != audioTrackCombo) {
                if (preset.suppressAudio().c()) {
                    audioTrackCombo.setSelectedItem(AudioHandlingMode.DISCARD);
                } else {
                    if (preset.copyAudio().c()) {
                        audioTrackCombo.setSelectedItem(AudioHandlingMode.COPY);
                    } else {
                        audioTrackCombo.setSelectedItem(AudioHandlingMode.TRANSCODE);
                    }
                }
            }
        }

        // The trim combo and the trim fields are refreshed together so that their visibility
        // matches the preset's trim mode.
        if (ignore != trimModeCombo) {
            trimModeCombo.setSelectedItem(preset.trimMode().c());
            updateTrimState();
        }
        updateReadyState();
        updateFileSizeLabels();

        refreshPresetLabel();
    }

    /**
     * Only the single-file case gets an estimate. A non-positive estimate clears the labels, and a
     * positive one is shown with one fractional digit in the unit that ByteSizeFormat.of picks for
     * it.
     */
    final void updateFileSizeLabels() {
        if (isSingleFile()) {
            long estimate = transcodeService.estimateOutputSize(preset, inputs.get(0));
            String sizeDetails = (estimate > 0)
                    ? "File size ~ " + ByteSizeFormat.of(estimate).format(estimate, 1)
                    : "";
            if (fileSizeLabel != null) {
                fileSizeLabel.setText(sizeDetails);
            }
            if (secondaryFileSizeLabel != null) {
                secondaryFileSizeLabel.setText(sizeDetails);
            }
        }
    }

    /**
     * Applies the trim mode to the fields. An enabled trimState hides the whole trim row. IN2OUT
     * fills the fields from the single input's start and end and disables them. GIVEN_LIMITS makes
     * them editable and may prefill them from a clip. Any other mode hides them. Exceptions are
     * reported through ErrorReporter rather than propagated out of the listener.
     */
    private void updateTrimState() {
        try {
            ScaleMode trimMode = preset.trimMode().c();
            if (trimState.enabled) {
                SwingHelper.setComponentsVisible(false, trimComponents);
                trimModeCombo.setVisible(false);
                trimLabel.setVisible(false);
            } else if (trimMode == ScaleMode.IN2OUT) {
                if (isSingleFile()) {
                    TimeBase srcClock = startTimeField.getClock();
                    TimeBase tgtClock = endTimeField.getClock();
                    SwingHelper.setComponentsVisible(true, trimComponents);
                    MediaItem item = inputs.get(0).getItem().adaptTo(MediaItem.class);
                    MediaContainer container = inputs.get(0).getItem().adaptTo(MediaContainer.class);
                    // Without a start time on the item, the start field shows zero.
                    Timestamp2 clippedStart = item.getStartTime();
                    Timestamp2 clippedEnd = item.getEndTime();
                    Timestamp2 start = (clippedStart != null)
                            ? clippedStart : Timestamp2.ZERO;
                    Timestamp2 end = (clippedStart != null && clippedEnd != null)
                            ? clippedEnd : container.getStartTime();
                    startTimeField.setValue(start.convert(srcClock).ticks);
                    endTimeField.setValue(end.convert(tgtClock).ticks);
                } else {
                    // With several inputs there is no single item to read limits from, so IN2OUT
                    // shows no fields.
                    SwingHelper.setComponentsVisible(false, trimComponents);
                }
                SwingHelper.setComponentsEnabled(false, startTimeField, endTimeField);
            } else if (trimMode == ScaleMode.GIVEN_LIMITS) {
                SwingHelper.setComponentsEnabled(true, startTimeField, endTimeField);
                if (isSingleFile()) {
                    TimeBase srcClock = startTimeField.getClock();
                    TimeBase tgtClock = endTimeField.getClock();
                    SourceItem i = inputs.get(0);
                    MediaContainer container = inputs.get(0).getItem().adaptTo(MediaContainer.class);
                    Timestamp2 start = Timestamp2.ofTicksIn(startTimeField.getValue(), srcClock);
                    Timestamp2 end = Timestamp2.ofTicksIn(endTimeField.getValue(), tgtClock);
                    Timestamp2 fileStart = container.getStartTime();
                    boolean isSentinel = start.equals(Timestamp2.ZERO)
                            && end == fileStart;
                    if (i.isClipped() && isSentinel) {
                        Timestamp2 clipStart = i.getClipOffset();
                        // The clip end is the offset plus a positive clip duration, for example 5
                        // s + 10 s = 15 s; a zero or negative duration makes it fall back to the
                        // file start time.
                        Timestamp2 clipEnd = i.getClipDuration().isAfter(Timestamp2.ZERO)
                                ? clipStart.plus(i.getClipDuration())
                                : fileStart;

                        startTimeField.setValue(clipStart.convert(srcClock).ticks);
                        endTimeField.setValue(clipEnd.convert(tgtClock).ticks);
                    }
                }
                SwingHelper.setComponentsVisible(true, trimComponents);
            } else {
                SwingHelper.setComponentsVisible(false, trimComponents);
            }
        } catch (Exception ex) {
            ErrorReporter.showError(errorReporter, this, ex);
        }
    }

    /**
     * Asks for confirmation when the frame rate conversion is not whole; cancelling returns before
     * super.onOk(), so the dialog stays open. The preset is then stored or recorded, trim limits
     * are applied and the job is submitted.
     */
    @Override
    protected void onOk() {

        if (hasBadFrameRateConversion()) {
            int choice = JOptionPane.showConfirmDialog(this,
                    Resources.getString("TranscodingDialog.MessageDialogs.BadFrameRateConversion.Message"),
                    Resources.getString("TranscodingDialog.MessageDialogs.BadFrameRateConversion.Title"),
                    JOptionPane.OK_CANCEL_OPTION);

            if (choice == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }

        // Only an edited preset is stored as transient, but every run is recorded as a use of the
        // preset.
        if (isPresetEdited()) {
            log.debug("Preset has been edited, saving new transient");
            presetStore.saveTransientPreset(preset);
        }
        presetStore.recordUse(preset);

        // execute
        List<SourceItem> submitInputs = inputs;
        // apply the given trim limits to every input
        if (preset.trimMode().c() == ScaleMode.GIVEN_LIMITS && !trimState.enabled) {
            List<SourceItem> newInputs = new ArrayList<>();
            for (SourceItem i : inputs) {
                // times are independent of the focused video
                Timestamp2 start = Timestamp2.ofTicksIn(startTimeField.getValue(), startTimeField.getClock());
                Timestamp2 end = Timestamp2.ofTicksIn(endTimeField.getValue(), endTimeField.getClock());
                // Every input gets the same start and the duration end − start, replacing any clip
                // range it already had; for example, a 10 s start and a 25 s end give a 15 s
                // duration.
                SourceItem newItem = new SourceItem(i.getItem(), start, end.minus(start));
                newInputs.add(newItem);
            }
            submitInputs = newInputs;
        }

        try {
            // The output function ignores its arguments in single-file mode and returns the
            // field's file. Otherwise it asks the renamer to plan a target from the shared
            // propertyBinder and casts that target to File.
            transcodeService.submit(preset, submitInputs, (s, i) -> (isSingleFile()) ? getOutputFile() : (File) outputResolver.planRename(s, i, propertyBinder).target);
        } catch (IOException e) {
            // A submission IOException is shown to the user, but super.onOk() still runs
            // afterwards.
            ErrorReporter.showErrorWithTitle(errorReporter, getOwner(), "Error submitting batch", e);
        }

        super.onOk();
    }

    /**
     * Opens the save preset dialog with this dialog as both owner and second argument, and returns
     * its result.
     */
    final DialogResult createSavePresetDialog() {
        return new SavePresetDialog(this, this, Resources.getString("TranscodingDialog.SavePresetDialog.Title"),
                DialogOption.SHORT_MESSAGE, DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON)
                .showAndGetResult();
    }

    /**
     * Compares each listed setting's c() value with the baseline's using Guava's null-safe
     * Objects.equal. Settings left out of this list do not count as edits for the title suffix or
     * the Save enablement.
     */
    private boolean isPresetEdited() {
        return !Objects.equal(preset.trimStart().c(), originalPreset.trimStart().c())
                || !Objects.equal(preset.audioEncoder().c(), originalPreset.audioEncoder().c())
                || !Objects.equal(preset.trimEnd().c(), originalPreset.trimEnd().c())
                || !Objects.equal(preset.copyAudio().c(), originalPreset.copyAudio().c())
                || !Objects.equal(preset.copyVideo().c(), originalPreset.copyVideo().c())
                || !Objects.equal(preset.suppressAudio().c(), originalPreset.suppressAudio().c())
                || !Objects.equal(preset.suppressVideo().c(), originalPreset.suppressVideo().c())
                || !Objects.equal(preset.frameRateOption().c(), originalPreset.frameRateOption().c())
                || !Objects.equal(preset.scaleMode().c(), originalPreset.scaleMode().c())
                || !Objects.equal(preset.quality().c(), originalPreset.quality().c())
                || !Objects.equal(preset.scanType().c(), originalPreset.scanType().c())
                || !Objects.equal(preset.qualityType().c(), originalPreset.qualityType().c())
                || !Objects.equal(preset.offsetY().c(), originalPreset.offsetY().c())
                || !Objects.equal(preset.height().c(), originalPreset.height().c())
                || !Objects.equal(preset.bitrate().c(), originalPreset.bitrate().c())
                || !Objects.equal(preset.audioBitrate().c(), originalPreset.audioBitrate().c())
                || !Objects.equal(preset.muxer().c(), originalPreset.muxer().c())
                || !Objects.equal(preset.videoEncoder().c(), originalPreset.videoEncoder().c())
                || !Objects.equal(preset.stripAudio().c(), originalPreset.stripAudio().c())
                || !Objects.equal(preset.muted().c(), originalPreset.muted().c())
                || !Objects.equal(preset.qualityType().c(), originalPreset.qualityType().c())
                || !Objects.equal(preset.downloadMode().c(), originalPreset.downloadMode().c())
                || !Objects.equal(preset.language().c(), originalPreset.language().c())
                || !Objects.equal(preset.metadata().c(), originalPreset.metadata().c())
                || !Objects.equal(preset.noVideo().c(), originalPreset.noVideo().c())
                || !Objects.equal(preset.noAudio().c(), originalPreset.noAudio().c())
                || !Objects.equal(preset.channelMappingMode().c(), originalPreset.channelMappingMode().c())
                || !Objects.equal(preset.audioMapping().c(), originalPreset.audioMapping().c())
                || !Objects.equal(preset.pixelFormat().c(), originalPreset.pixelFormat().c())
                || !Objects.equal(preset.twoPass().c(), originalPreset.twoPass().c())
                || !Objects.equal(preset.streamable().c(), originalPreset.streamable().c());
    }

    /**
     * Makes the current working preset the new baseline and continues on a fresh copy, so
     * isPresetEdited() becomes false at once. presetProperty keeps the old object until the next
     * syncPresetProperty().
     */
    final void resetPreset() {
        this.originalPreset = preset;
        this.preset = originalPreset.copy();
    }

    /**
     * The renderer casts each value to CodecDescriptor and shows its codec's display name.
     */
    final ListCellRenderer<CodecDescriptor> getFormatRenderer() {
        return ListRenderers.create(m -> ((CodecDescriptor) m).getCodecInfo().getDisplayName());
    }

}
