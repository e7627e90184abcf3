/*
 * Builds the video settings dialog of a transcoding window. It has an Encoding tab for codec,
 * H.264 profile, frame rate and its conversion handling, audio speed handling, size, display
 * aspect ratio, scan type and rate control, plus a Filters tab supplied by VideoFilterPanel. Each
 * control listener writes its value straight into owner.preset and then calls owner.refreshUi, so
 * the owner's preset is the shared state and the dialog keeps no copy of its own. buildUi
 * recomputes the allowed frame conversion modes after frame rate or scan type changes, and
 * updateQualityControls rebuilds the rate-control sub-panel. onOk commits pending fields,
 * validates the bitrate and overlay settings, and only then hands over to BaseDialog.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.ffmpeg.FfmpegAudioEncoder;
import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.NamedEntity;
import de.lanteno.media.codec.VideoEncoder;
import de.lanteno.media.av.profile.H264Profile;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.metadata.MediaFormat;
import de.lanteno.media.components.options.AspectRatioOption;
import de.lanteno.media.components.options.EncoderEngine;
import de.lanteno.media.components.options.EncodingSettings;
import de.lanteno.media.components.options.FrameConversionMode;
import de.lanteno.media.components.options.FrameRateOption;
import de.lanteno.media.components.options.InterlacingMode;
import de.lanteno.media.components.options.OutputPlanner;
import de.lanteno.media.components.options.OverlayPosition;
import de.lanteno.media.components.options.OverlaySettings;
import de.lanteno.media.components.options.RateControlMode;
import de.lanteno.media.components.options.ScanType2;
import de.lanteno.media.components.options.SizeMode;
import de.lanteno.media.components.options.SizeSetting;
import de.lanteno.media.components.options.SpeedChangeMode;
import de.lanteno.media.editor.ValueEditor;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.input.DecimalSpinner;
import de.lanteno.swing.input.DurationField;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.layout.ConstraintHelper;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;

/**
 * Holds no settings of its own: every value lives in the owner's preset and is written there as
 * soon as a control changes. onOk checks overlayCheckBox for null before it touches any overlay
 * field, so the Encoding tab works even when those fields are never set.
 */
@SuppressWarnings("serial")
class VideoSettingsDialog extends BaseDialog<Void>
{
    /**
     * The owning transcoding dialog. Its preset receives every edit made here, its sourceInfo
     * supplies the "like source" labels and defaults, and its videoTrackCombo decides whether the
     * track is copied.
     */
    final TranscodingDialog owner;

    /**
     * Factor between the bitrate stored in the preset and the value the bitrate spinner shows. For
     * example, a spinner value of 5000 is stored as 5000 * 1000 = 5,000,000.
     */
    private static final int BITRATE_DIVISOR = 1000;
    /**
     * Upper bound of the stored bitrate: 2000 * 1000 * 1000 = 2,000,000,000, which still fits in
     * an int (limit 2,147,483,647). Divided by BITRATE_DIVISOR it caps the spinner at 2,000,000.
     */
    private static final int MAX_BITRATE = 2000 * BITRATE_DIVISOR * BITRATE_DIVISOR;

    /**
     * Width and height of a custom display aspect ratio, each limited to 1..9999. They are shown
     * only while AspectRatioOption.CUSTOM is selected.
     */
    IntTextField darWidthSpinner;
    IntTextField darHeightSpinner;

    IntTextField widthSpinner;
    IntTextField heightSpinner;

    /**
     * Editor for a custom output size. Each "value" property change is written to the preset's
     * size setting, and its component is visible only in SizeMode.CUSTOM.
     */
    private ValueEditor sizeEditor;
    private JComponent sizeEditorComponent;

    DecimalSpinner scaleSpinner;

    /**
     * Frame rate choices. Selecting CUSTOM reveals customFrameRateSpinner and seeds it through
     * bindEnablement.
     */
    private JComboBox<FrameRateOption> frameRateBox;
    /**
     * Holds only the conversion modes OutputPlanner allows for the current source and preset.
     * buildUi replaces its whole model on each call, so items added elsewhere would not survive.
     */
    private JComboBox<FrameConversionMode> frameRateHandlingBox;
    /**
     * Audio speed handling. It is shown only when a rate other than LIKE_SOURCE is chosen and the
     * conversion mode is CONFORM.
     */
    private JComboBox<SpeedChangeMode> audioSpeedBox;
    private JLabel audioSpeedLabel;
    /**
     * Custom frame rate, accepted in the range 0.1 to 2000 and visible only with
     * FrameRateOption.CUSTOM.
     */
    DecimalSpinner customFrameRateSpinner;
    /**
     * H.264 profile choice. The null entry stands for automatic and is rendered with the
     * "Automatic" resource text.
     */
    private JComboBox<H264Profile> profileBox;

    private JComboBox<SizeMode> sizeBox;

    /**
     * Rate control mode. qualityPanel holds the controls for the selected mode and is rebuilt by
     * updateQualityControls. qualityComponents groups the label, the box and the panel so they are
     * shown or hidden as one.
     */
    private JComboBox<RateControlMode> qualityBox;
    private JPanel qualityPanel;
    private JComponent[] qualityComponents;

    /**
     * Profile label and box, shown together by unbindEnablement only for an H.264 encoder on a
     * transcoded track.
     */
    private JComponent[] profileComponents;

    /**
     * Bounded to 1..2,000,000 (2000 * BITRATE_DIVISOR) with 7 columns. onOk commits it before
     * validating and focuses it when a bitrate is required but missing.
     */
    private IntTextField bitRateField = new IntTextField(7, 1, 2000 * BITRATE_DIVISOR);
    JCheckBox bitRateUnitLabel;

    DurationField startField;
    DurationField endField;

    JCheckBox keepAspectCheckBox;

    JCheckBox cropCheckBox;

    /**
     * Overlay controls. onOk validates them only when the check box exists and is ticked.
     */
    JCheckBox overlayCheckBox;
    JXTextField overlayFileField;
    JComboBox<OverlayPosition> overlayOptionBox;
    IntTextField overlayXSpinner;
    IntTextField overlayYSpinner;
    JButton browseButton;

    DecimalSpinner rotationSpinner;

    /**
     * Supplies the Filters tab content. layoutContent disables that tab when the video track is
     * copied.
     */
    private JPanel defaultFlags()
    {
        return new VideoFilterPanel(this);
    }

    /**
     * Only stores the owner and sets the close behaviour; every control is created later in
     * layoutContent, so the control fields are null until then.
     */
    public VideoSettingsDialog(TranscodingDialog owner)
    {
        super(owner, Resources.getString("TranscodingDialog.VideoSettings.Title"), DialogOption.OK_BUTTON);
        this.owner = owner;
        // With DO_NOTHING_ON_CLOSE the window's close button has no effect of its own, leaving the
        // OK button as the dialog's exit path.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * Builds both tabs and wires every control; each listener stores its value in owner.preset
     * before calling owner.refreshUi with the control as the source. Order matters: most initial
     * selections are made before the listener is attached, so filling a control from the preset
     * does not write the value back. buildUi also runs once before frameRateHandlingBox gets its
     * listener.
     */
    @Override
    protected void layoutContent(Container contentPane)
    {
        JTabbedPane tabbedPane = new JTabbedPane();

        final JPanel encodingTab;
        // The Encoding tab is inserted at index 0 and the Filters tab at index 1. setEnabledAt(1,
        // ...) below relies on that order.
        tabbedPane.insertTab(Resources.getString("TranscodingDialog.VideoSettings.Tabs.Encoding"), null, encodingTab = new JPanel(), null, 0);
        // copyTrack is true when the owner's video track combo is on COPY. The source codec is
        // then shown read-only, and the size box, the aspect ratio box and the Filters tab are
        // disabled.
        final boolean copyTrack = owner.videoTrackCombo.getSelectedItem() == AudioHandlingMode.COPY;
        tabbedPane.insertTab(Resources.getString("TranscodingDialog.VideoSettings.Tabs.Filters"), null, defaultFlags(), null, 1);
        tabbedPane.setEnabledAt(1, !copyTrack);
        contentPane.setLayout(new BorderLayout());
        contentPane.add(tabbedPane, BorderLayout.CENTER);

        // Shared dialog layout with 11 rows for the encoding controls.
        encodingTab.setLayout(new MigLayout(LayoutConstants.dialogLayout(),
                LayoutConstants.createRowConstraints(11)));

        // Layout pattern used below: labels span three right-aligned cells, and "rest" spans four
        // growing cells for the main control. "duo" splits the remaining cells for paired
        // components, and "checkbox" starts a new row after skipping three cells.
        CC rightAligned = UI.rightAlignConstraints().span(3);
        CC rightAlignedNewline = UI.rightAlignConstraints().newline().span(3);
        CC rest = new CC().span(4).growX();
        CC duo = new CC().span().split();
        CC checkbox = new CC().newline().skip(3).span();

        // Minimum width of the aspect ratio number fields, taken from LayoutConstants.totalSize(1)
        // as a string size.
        CC numberRestriction = new CC().minWidth(String.valueOf(LayoutConstants.totalSize(1)));

        {
            // Encoder in the preset when layout starts. It is used only for the initial visibility
            // of the quality row and does not follow later codec changes.
            final VideoEncoder encoder = owner.preset.videoEncoder().get();

            encodingTab.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.Codec")), rightAligned);

            // A copied track cannot change codec, so a disabled one-item box shows the source
            // codec name. It falls back to the "like source" text when the source codec is
            // unknown.
            if(copyTrack)
            {
                String label = owner.sourceInfo.videoCodec() != null ?
                        owner.sourceInfo.videoCodec().getName() : Resources.getString("ProcessingOption.LikeSource");
                JComboBox<String> codecBox = new JComboBox<String>(new String[] { label });
                codecBox.setEnabled(false);
                encodingTab.add(codecBox, rest);
            }
            else
            {
                // The encoders on offer come from the transcode service, and the owner's format
                // renderer draws them.
                List<VideoEncoder> videoEncoders = owner.transcodeService.videoEncoders();
                final JComboBox<VideoEncoder> codecBox = new JComboBox<VideoEncoder>(videoEncoders.toArray(new VideoEncoder[videoEncoders.size()]));
                codecBox.setRenderer(owner.getFormatRenderer());

                // Enabled only when video is not suppressed and the preset allows changing the
                // encoder. When an encoder is preset, the enablement is then reset to the preset
                // flag alone.
                codecBox.setEnabled(!owner.preset.noVideo().get() && owner.preset.videoEncoder().isEnabled());
                if(owner.preset.videoEncoder().get() != null)
                {
                    codecBox.setSelectedItem(owner.preset.videoEncoder().get());
                    codecBox.setEnabled(owner.preset.videoEncoder().isEnabled());
                }
                else
                {
                    // Without a preset encoder the box starts with no selection.
                    codecBox.setSelectedIndex(-1);
                }

                // Swing fires DESELECTED for the old item before SELECTED for the new one.
                // Recording the outgoing encoder here lets a rejected choice be rolled back.
                codecBox.addItemListener(e ->
                {
                    if(e.getStateChange() == ItemEvent.DESELECTED)
                    {
                        owner.lastVideoEncoder = (VideoEncoder) e.getItem();
                        return;
                    }

                    VideoEncoder newVideoEncoder = (VideoEncoder) codecBox.getSelectedItem();

                    // If the preset muxer lists the codecs it can hold and the new codec is not
                    // among them, the user is warned. A missing muxer or a null component list
                    // skips the check.
                    Descriptor container = owner.preset.muxer().get();
                    if(container != null && container.getComponents() != null
                            && !container.getComponents().contains(newVideoEncoder.getCodec()))
                    {
                        String text = String.format(Resources.getString("TranscodingDialog.Settings.Warnings.VideoCodecNotSupported"),
                                newVideoEncoder.getCodec().getName(),
                                container.getCodec().getName());
                        // DEFAULT_OPTION shows a single OK button. OK returns YES_OPTION (equal to
                        // OK_OPTION, 0), while dismissing the message returns CLOSED_OPTION (-1),
                        // and any result other than OK triggers the rollback below.
                        int result = JOptionPane.showConfirmDialog(owner, text,
                                Resources.getString("TranscodingDialog.Settings.Warnings.FormatIncompatibility"),
                                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                        if(result != JOptionPane.YES_OPTION)
                        {
                            // restore the previous encoder after the current selection event has finished
                            SwingUtilities.invokeLater(() ->
                            {
                                if(owner.lastVideoEncoder != null)
                                    codecBox.setSelectedItem(owner.lastVideoEncoder);
                                else
                                    codecBox.setSelectedIndex(-1);
                            });
                            return;
                        }
                    }

                    // From here the new encoder is accepted. The preset is updated first, and then
                    // the quality controls follow the codec's lossless flag.
                    owner.log.debug("selected encoder {}", newVideoEncoder);

                    owner.preset.videoEncoder().set(newVideoEncoder);
                    // Quality options apply only when video is produced and the codec is lossy. A
                    // lossless codec, for example, hides the label, box and panel, and
                    // updateQualityControls(null) empties the panel.
                    boolean qualityOptionsVisible = !owner.preset.noVideo().get()
                            && newVideoEncoder != null && !newVideoEncoder.getCodec().isLossless();
                    SwingHelper.setComponentsVisible(qualityOptionsVisible, qualityComponents);
                    if(qualityOptionsVisible)
                    {
                        // Selecting QUALITY_BASED goes through the qualityBox listener, which
                        // stores it and rebuilds the panel. If it is already the selected item, no
                        // event fires, so it is stored and the panel rebuilt here.
                        boolean alreadyQualityBased = qualityBox.getSelectedItem() == RateControlMode.QUALITY_BASED;
                        qualityBox.setSelectedItem(RateControlMode.QUALITY_BASED);
                        if(alreadyQualityBased)
                        {
                            owner.preset.qualityControl().set(RateControlMode.QUALITY_BASED);
                            updateQualityControls(RateControlMode.QUALITY_BASED);
                        }
                    }
                    else
                    {
                        updateQualityControls(null);
                    }

                    // Re-evaluates the H.264 profile row for the new encoder before the owner
                    // refreshes the UI that depends on it.
                    unbindEnablement();
                    owner.refreshUi(codecBox);
                });
                encodingTab.add(codecBox, rest);
            }

            JLabel profileLabel = new JLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.Profile"));

            encodingTab.add(profileLabel, duo);

            // The null entry comes first, so "Automatic" heads the list.
            profileBox = new JComboBox<H264Profile>(new H264Profile[] { null, H264Profile.BASELINE, H264Profile.MAIN, H264Profile.HIGH });
            profileBox.setRenderer(ListRenderers.create(item ->
            {
                H264Profile c = (H264Profile) item;
                return c == null ? Resources.getString("Automatic") : c.getName();
            }));
            // The preset profile is selected before the listener exists, so this initial selection
            // is not written back.
            profileBox.setSelectedItem(owner.preset.profile().get());
            profileBox.addItemListener(e ->
            {
                if(e.getStateChange() == ItemEvent.SELECTED)
                {
                    H264Profile selectedPrfile = (H264Profile) e.getItem();
                    owner.preset.profile().set(selectedPrfile);
                    owner.refreshUi(profileBox);
                }
            });
            encodingTab.add(profileBox);

            profileComponents = new JComponent[] { profileLabel, profileBox };

            // =============

            encodingTab.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.FrameRate")), rightAlignedNewline);
            // LIKE_SOURCE comes first and CUSTOM last. The entries between are fixed rates, each
            // labelled by resolving it without a source.
            frameRateBox = new JComboBox<>(new FrameRateOption[] {
                    FrameRateOption.LIKE_SOURCE,
                    FrameRateOption.NTSC_FILM,
                    FrameRateOption.FILM,
                    FrameRateOption.PAL,
                    FrameRateOption.NTSC_TV,
                    FrameRateOption.FPS_30,
                    FrameRateOption.FILM_HFR,
                    FrameRateOption.FPS_50,
                    FrameRateOption.NTSC_TV_FPS60,
                    FrameRateOption.FPS_60,
                    FrameRateOption.FPS_100,
                    FrameRateOption.NTSC_TV_FPS120,
                    FrameRateOption.CUSTOM,
            });
            // LIKE_SOURCE appends the source frame rate when it is known, and CUSTOM uses only its
            // resource text. Every other option is labelled by its own resolved rate from
            // resolve(null).
            frameRateBox.setRenderer(ListRenderers.create(item ->
            {
                FrameRateOption frameRateOption = (FrameRateOption) item;
                String label = null;
                if(frameRateOption == FrameRateOption.LIKE_SOURCE)
                {
                    label = Resources.getString("FrameRateOption_" + frameRateOption);
                    if(owner.sourceInfo.frameRate() != null)
                    {
                        label += " (" + MediaFormat.formatFrameRate(owner.sourceInfo.frameRate()) + ")";
                    }
                }
                else if(frameRateOption == FrameRateOption.CUSTOM)
                {
                    label = Resources.getString("FrameRateOption_" + frameRateOption);
                }
                else
                {
                    label = MediaFormat.formatFrameRate(frameRateOption.resolve(null));
                }
                return label;
            }));
            encodingTab.add(frameRateBox, rest);

            // Five columns, range 0.1 to 2000. The "wmin p" constraint makes its preferred width
            // the minimum width.
            customFrameRateSpinner = new DecimalSpinner(5, 0.1f, 2000f);
            customFrameRateSpinner.setHorizontalAlignment(JTextField.RIGHT);
            encodingTab.add(customFrameRateSpinner, "wmin p");

            // Starts with an empty model; buildUi fills it with the allowed modes.
            frameRateHandlingBox = new JComboBox<FrameConversionMode>(new SingleSelectionListModel<>());
            frameRateHandlingBox.setRenderer(ListRenderers.create(value ->
            {
                FrameConversionMode mode = (FrameConversionMode) value;
                return Resources.getString("TranscodingDialog.VideoSettings.Encoding.FrameRateChangeHandlingOption." + mode);
            }));
            encodingTab.add(frameRateHandlingBox, "span 3, growx");

            audioSpeedLabel = UI.createFieldLabel(
                    Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.AudioSpeedChangeHandlingOption"));

            encodingTab.add(audioSpeedLabel, rightAlignedNewline);

            // All speed modes are offered, and the preset choice is selected before the listener
            // is attached.
            audioSpeedBox = new JComboBox<SpeedChangeMode>(SpeedChangeMode.values());
            audioSpeedBox.setRenderer(ListRenderers.create(value ->
            {
                SpeedChangeMode mode = (SpeedChangeMode) value;
                return Resources.getString("AudioSpeedChangeHandlingOption." + mode.name());
            }));
            encodingTab.add(audioSpeedBox, rest);
            audioSpeedBox.setSelectedItem(owner.preset.speedMode().get());
            audioSpeedBox.addItemListener(e ->
            {
                if(e.getStateChange() == ItemEvent.SELECTED)
                {
                    SpeedChangeMode selectedMode = (SpeedChangeMode) e.getItem();
                    owner.preset.speedMode().set(selectedMode);
                    owner.refreshUi(audioSpeedBox);
                }
            });

            // ===

            // first build up ui with various handling modes
            buildUi();

            // Stores the chosen conversion mode first. CONFORM then has extra effects that depend
            // on the encoder engine, and afterwards the audio speed row is shown or hidden to
            // match.
            frameRateHandlingBox.addItemListener(l ->
            {
                if(l.getStateChange() != ItemEvent.SELECTED)
                    return;

                FrameConversionMode mode = (FrameConversionMode) frameRateHandlingBox.getSelectedItem();
                owner.preset.frameConversion().set(mode);
                // CONFORM forces the output rate, and only in that case does audio speed handling
                // apply.
                boolean forceFrameRate = mode == FrameConversionMode.CONFORM;
                owner.log.debug("Setting frameRateChangeHandling to {}", mode);

                if(forceFrameRate)
                {
                    // Outside the PIPELINE engine, conforming is only flagged on the preset. With
                    // PIPELINE and hardware acceleration on, acceleration is switched off and an
                    // audio profile the muxer can hold is looked for.
                    if(owner.preset.encoderEngine().get() != EncoderEngine.PIPELINE)
                    {
                        owner.preset.frameRateConform().set(true);
                    }
                    else if(owner.preset.hardwareAccel().get())
                    {
                        // The cast expects the source audio codec, when present, to be an
                        // AudioCodec.
                        AudioCodec srcAudioCodec = (AudioCodec) owner.sourceInfo.audioCodec();

                        owner.preset.hardwareAccel().set(false);

                        AudioCodecProfile selectedAudioCodec = null;

                        // A missing muxer or a null component list skips both the reuse and the
                        // PCM search.
                        List<Descriptor> components = owner.preset.muxer().get() != null
                                ? owner.preset.muxer().get().getComponents() : null;
                        // A floating-point source codec that the muxer accepts is kept by taking
                        // the first service audio profile with that codec. If no profile matches,
                        // the PCM search below runs instead.
                        if(srcAudioCodec != null && srcAudioCodec.isFloat() && components != null && components.contains(srcAudioCodec))
                        {
                            // copy if possible
                            selectedAudioCodec = owner.transcodeService.audioProfiles().stream()
                                    .filter(ac -> ac.getCodec().equals(srcAudioCodec))
                                    .findFirst().orElseGet(() -> null);
                        }
                        // Otherwise the first PCM encoder in the list whose codec the muxer
                        // accepts is chosen.
                        if(selectedAudioCodec == null && components != null)
                        {
                            // try to find a PCM format the muxer supports
                            for(FfmpegAudioEncoder ac : Lists.newArrayList(FfmpegEncoderRegistry.PCM_24LE,
                                    FfmpegEncoderRegistry.PCM_24BE, FfmpegEncoderRegistry.PCM_24LE,
                                    FfmpegEncoderRegistry.PCM_24BE))
                            {
                                if(components.contains(ac.getCodec()))
                                {
                                    selectedAudioCodec = ac;
                                    break;
                                }
                            }
                        }
                        // If nothing fits, the audio profile in the preset stays as it was.
                        if(selectedAudioCodec != null)
                        {
                            owner.preset.audioProfile().set(selectedAudioCodec);
                        }
                        owner.refreshUi(frameRateHandlingBox);
                    }
                }

                // The audio speed row is toggled and the window repacked only when its visibility
                // really changes. Switching from AUTOMATIC to CONFORM, for example, shows the row
                // and grows the dialog, while moving between two non-CONFORM modes changes
                // nothing.
                boolean audioSpeedVisibilityChanged = audioSpeedLabel.isVisible() != forceFrameRate;
                if(audioSpeedVisibilityChanged)
                {
                    SwingHelper.setComponentsVisible(forceFrameRate, audioSpeedLabel, audioSpeedBox);
                    encodingTab.invalidate();
                    UI.packWindow(encodingTab);
                }
                owner.refreshUi(frameRateHandlingBox);

            });

            // Focus changes on the custom rate spinner go to SourceFieldListener, which receives
            // this dialog.
            customFrameRateSpinner.addFocusListener(new SourceFieldListener(this));

            // Initial frame rate. For CUSTOM, the spinner is filled from the preset value resolved
            // with a null source.
            FrameRateOption frameRate = owner.preset.frameRateOption().get();
            if(frameRate != null)
            {
                frameRateBox.setSelectedItem(owner.preset.frameRateOption().get());
                if(frameRate == FrameRateOption.CUSTOM)
                {
                    customFrameRateSpinner.setValue(owner.preset.frameRateOption().valueFor(null).floatValue());
                }
            }

            // Stores the option first. For CUSTOM, bindEnablement seeds the preset and the spinner
            // with the source rate or FrameRate.DEFAULT, and then the spinner is shown and
            // focused. buildUi runs last because it reads the new option to decide whether the
            // handling row is visible.
            frameRateBox.addItemListener(e ->
            {
                if(e.getStateChange() != ItemEvent.SELECTED)
                    return;

                FrameRateOption option = (FrameRateOption) frameRateBox.getSelectedItem();
                owner.log.debug("Selected frame rate option {}", option);

                owner.preset.frameRateOption().set(option);

                if(option == FrameRateOption.CUSTOM)
                {
                    bindEnablement();
                }

                customFrameRateSpinner.setVisible(FrameRateOption.CUSTOM.equals(option));
                if(option == FrameRateOption.CUSTOM)
                {
                    customFrameRateSpinner.requestFocusInWindow();
                }
                // Revalidates the parent so that the spinner appearing or disappearing is laid
                // out.
                customFrameRateSpinner.getParent().validate();

                buildUi();
                owner.refreshUi(frameRateBox);
            });
            // Enablement follows the preset, and the spinner starts visible only for CUSTOM.
            frameRateBox.setEnabled(owner.preset.frameRateOption().isEnabled());
            customFrameRateSpinner.setVisible(frameRate == FrameRateOption.CUSTOM);

            // =============

            encodingTab.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.Size")),
                    rightAlignedNewline);

            sizeBox = new JComboBox<>(SizeMode.values());
            // LIKE_SOURCE appends the source resolution when it is known, and fixed sizes append
            // their resolved resolution. CUSTOM shows only its resource text.
            sizeBox.setRenderer(ListRenderers.create(value ->
            {
                SizeMode ratioOption = (SizeMode) value;
                String text = Resources.getString("SizeOption_" + ratioOption);
                if(ratioOption == SizeMode.LIKE_SOURCE)
                {
                    if(owner.sourceInfo.resolution() != null)
                    {
                        text += " " + "(" + owner.sourceInfo.resolution() + ")";
                    }
                }
                else if(ratioOption != SizeMode.CUSTOM)
                {
                    text += " (" + ratioOption.resolve(null) + ")";
                }
                return text;
            }));
            encodingTab.add(sizeBox, rest);

            // The editor starts with the preset size resolved against the source resolution.
            sizeEditor = new ValueEditor(owner.preset.sizeSetting().valueFor(owner.sourceInfo.resolution()));
            SizeMode sizeOption = owner.preset.sizeSetting().get();
            sizeBox.setSelectedItem(sizeOption);
            // Disabled for copied tracks and whenever the preset locks the size setting.
            sizeBox.setEnabled(!copyTrack && owner.preset.sizeSetting().isEnabled());
            // updateSizeEditor runs before the mode is stored, so the editor is shown or hidden,
            // and for CUSTOM loaded with the source resolution, before refreshUi runs.
            sizeBox.addItemListener(e ->
            {
                if(e.getStateChange() == ItemEvent.SELECTED)
                {
                    SizeMode selectedOption = (SizeMode) sizeBox.getSelectedItem();
                    updateSizeEditor(selectedOption);
                    owner.preset.sizeSetting().set(selectedOption);
                    owner.refreshUi(sizeBox);
                }
            });

            sizeEditor.setValue(owner.preset.sizeSetting().valueFor(owner.sourceInfo.resolution()));
            // Every editor value change is stored as the size setting and triggers a refresh with
            // the editor as source.
            sizeEditor.addPropertyChangeListener("value", e ->
            {
                owner.preset.sizeSetting().set(sizeEditor.getValue());
                owner.refreshUi(sizeEditor);
            });

            sizeEditorComponent = sizeEditor.getComponent();

            SizeSetting sizeSetting = owner.preset.sizeSetting();

            // The editor is visible only in CUSTOM, where it is loaded with the preset's own
            // custom size from valueFor(null).
            sizeEditorComponent.setVisible(SizeMode.CUSTOM.equals(sizeSetting.get()));
            if(SizeMode.CUSTOM.equals(sizeSetting.get()))
            {
                sizeEditor.setValue(sizeSetting.valueFor(null));
            }
            encodingTab.add(sizeEditorComponent, duo);

            // ===

            encodingTab.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.DisplayAspectRatio")),
                    rightAlignedNewline);

            // Display aspect ratio: all options are offered, and the box is disabled for copied
            // tracks or a locked preset.
            final JComboBox<AspectRatioOption> dar = new JComboBox<AspectRatioOption>(AspectRatioOption.values());
            dar.setEnabled(!copyTrack && owner.preset.aspectRatioOption().isEnabled());
            encodingTab.add(dar, rest);
            // LIKE_SOURCE appends the source aspect ratio and PHYSICAL appends the label of the
            // source resolution, each only when known. Other options show just their resource
            // text.
            dar.setRenderer(ListRenderers.create(item ->
            {
                AspectRatioOption ratio = (AspectRatioOption) item;
                String label = Resources.getString("DisplayAspectRatioOption_" + ratio);

                if(ratio == AspectRatioOption.LIKE_SOURCE)
                {
                    if(owner.sourceInfo.aspectRatio() != null)
                    {
                        label += " " + "(" + owner.sourceInfo.aspectRatio() + ")";
                    }
                }
                else if(ratio == AspectRatioOption.PHYSICAL)
                {
                    if(owner.sourceInfo.resolution() != null && owner.sourceInfo.resolution().getLabel() != null)
                    {
                        label += " " + "(" + owner.sourceInfo.resolution().getLabel() + ")";
                    }
                }
                return label;
            }));
            // Custom ratio entered as width : height, each limited to 1..9999.
            darWidthSpinner = new IntTextField(4, 1, 9999);
            encodingTab.add(darWidthSpinner, ConstraintHelper.copy(numberRestriction).split().span());
            JLabel xxx1 = new JLabel(":");
            encodingTab.add(xxx1);
            darHeightSpinner = new IntTextField(4, 1, 9999);
            encodingTab.add(darHeightSpinner, numberRestriction);

            // Only the height field gets a ResolutionFieldListener; the width field has none.
            darHeightSpinner.addFocusListener(new ResolutionFieldListener(this));

            JComponent[] resolutionComponents = new JComponent[] { darWidthSpinner, xxx1, darHeightSpinner };
            // Visible only for CUSTOM. When the preset has no option, nothing is selected
            // explicitly and the fields stay hidden.
            SwingHelper.setComponentsVisible(owner.preset.aspectRatioOption().get() == AspectRatioOption.CUSTOM,
                    resolutionComponents);
            if(owner.preset.aspectRatioOption().get() != null)
            {
                dar.setSelectedItem(owner.preset.aspectRatioOption().get());
                SwingHelper.setComponentsVisible(AspectRatioOption.CUSTOM
                        == owner.preset.aspectRatioOption().get(), resolutionComponents);
            }
            // The fields are pre-filled with the preset option resolved against the source ratio.
            // An option that does not resolve leaves them as created.
            AspectRatio resolution = owner.preset.aspectRatioOption().valueFor(owner.sourceInfo.aspectRatio());
            if(resolution != null)
            {
                darWidthSpinner.setValue(resolution.getWidth());
                darHeightSpinner.setValue(resolution.getHeight());
            }
            // Only an option that resolves against the source ratio is stored in the preset. If it
            // resolves to null, both fields are cleared and the preset keeps its previous option.
            dar.addItemListener(ee ->
            {
                if(ee.getStateChange() != ItemEvent.SELECTED)
                {
                    return;
                }

                AspectRatioOption ratio = (AspectRatioOption) dar.getSelectedItem();
                SwingHelper.setComponentsVisible(AspectRatioOption.CUSTOM == ratio, resolutionComponents);

                AspectRatio resolvedRatio = ratio.resolve(owner.sourceInfo.aspectRatio());
                if(resolvedRatio != null)
                {
                    darWidthSpinner.setValue(resolvedRatio.getWidth());
                    darHeightSpinner.setValue(resolvedRatio.getHeight());
                    owner.preset.aspectRatioOption().set(ratio);
                }
                else
                {
                    darWidthSpinner.setValue(null);
                    darHeightSpinner.setValue(null);
                }
                owner.refreshUi(dar);
            });

            // ========

            encodingTab.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.FieldType")),
                    rightAlignedNewline);

            // A copied track keeps its scanning. The label reports progressive or interlaced when
            // the whole source is uniform, and "like source" for mixed or unknown material.
            if(copyTrack)
            {
                String txt;
                if(owner.sourceInfo.interlacing() == InterlacingMode.ALL_PROGRESSIVE)
                {
                    txt = Resources.getString("ScanType_PROGRESSIVE");
                }
                else if(owner.sourceInfo.interlacing() == InterlacingMode.ALL_INTERLACED)
                {
                    txt = Resources.getString("ScanType_INTERLACED");
                }
                else
                {
                    txt = Resources.getString("ProcessingOption.LikeSource");
                }
                encodingTab.add(new JLabel(txt), rest);
            }
            else
            {
                // Interlaced choices are offered only when the preset has an encoder whose
                // isEnabled() is true. Otherwise progressive is the only entry.
                final JComboBox<ScanType2> fieldTypeBox = new JComboBox<ScanType2>(
                        owner.preset.videoEncoder().get() != null && owner.preset.videoEncoder().get().isEnabled() ?
                                new ScanType2[] {
                                        ScanType2.PROGRESSIVE,
                                        ScanType2.INTERLACED_TOP_FIELD_FIRST,
                                        ScanType2.INTERLACED_BOTTOM_FIELD_FIRST,
                                } :
                                new ScanType2[] {
                                        ScanType2.PROGRESSIVE
                                }
                );
                fieldTypeBox.setSelectedItem(owner.preset.scanType().get());

                fieldTypeBox.setRenderer(ListRenderers.create(value ->
                {
                    ScanType2 fieldType = (ScanType2) value;
                    return Resources.getString("ScanTypeOption_" + fieldType);
                }));

                // buildUi runs after the scan type is stored, because the allowed frame conversion
                // modes are recomputed from the preset.
                fieldTypeBox.addItemListener(e ->
                {
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        ScanType2 fieldType = (ScanType2) fieldTypeBox.getSelectedItem();
                        owner.preset.scanType().set(fieldType);
                        owner.log.debug("setting scan type to {}", fieldType);
                        owner.refreshUi(fieldTypeBox);
                        buildUi();
                    }
                });
                encodingTab.add(fieldTypeBox, rest);
            }

            // ============

            JLabel qualityLabel = UI.createFieldLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.QualityControl"));

            // The mode is read before the box exists so it can drive both the initial selection
            // and the visibility of the row.
            RateControlMode mode = owner.preset.qualityControl().get();
            encodingTab.add(qualityLabel, rightAlignedNewline);

            qualityBox = new JComboBox<RateControlMode>(RateControlMode.values());
            encodingTab.add(qualityBox, rest);

            // hideMode(0) lets invisible components keep their size in the layout. The panel uses
            // 8 rows.
            qualityPanel = new JPanel();
            qualityPanel.setLayout(new MigLayout(LayoutConstants.defaultLayout().hideMode(0),
                    LayoutConstants.createRowConstraints(8)));
            // Placed on its own row under the box through the "checkbox" constraint.
            encodingTab.add(qualityPanel, checkbox);

            qualityComponents = new JComponent[] { qualityLabel, qualityBox, qualityPanel };

            // Shown at first only with a stored mode, produced video, and an encoder that is
            // neither lossless nor PRORES_KS. A preset using PRORES_KS, for example, hides the
            // whole quality row.
            SwingHelper.setComponentsVisible(mode != null && !owner.preset.noVideo().get()
                    && encoder != null && !encoder.getCodec().isLossless()
                    && !encoder.equals(FfmpegEncoderRegistry.PRORES_KS), qualityComponents);

            // The selection is made before the listener is attached, so updateQualityControls has
            // to be called explicitly here.
            if(mode != null)
            {
                qualityBox.setSelectedItem(mode);
                updateQualityControls(mode);
            }

            // Stores the mode and rebuilds the panel. This refreshUi call passes the dialog
            // itself, not the box, as the source.
            qualityBox.addItemListener(e ->
            {
                if(e.getStateChange() == ItemEvent.SELECTED)
                {
                    RateControlMode selectedMode = (RateControlMode) qualityBox.getSelectedItem();
                    owner.preset.qualityControl().set(selectedMode);
                    updateQualityControls(selectedMode);
                    owner.refreshUi(this);
                }
            });

            // Sets the profile row visibility once the whole layout is in place.
            unbindEnablement();
        }
    }

    /**
     * Shows the profile label and box only for a transcoded track whose preset encoder uses H.264.
     * With no encoder, or when copying, they are hidden.
     */
    private void unbindEnablement()
    {
        final boolean copyTrack = owner.videoTrackCombo.getSelectedItem() == AudioHandlingMode.COPY;
        VideoEncoder encoder = owner.preset.videoEncoder().get();
        SwingHelper.setComponentsVisible(!copyTrack && encoder != null && Codec.H264.equals(encoder.getCodec()),
                profileComponents);
    }

    /**
     * Seeds a custom frame rate from the source rate, falling back to FrameRate.DEFAULT when the
     * source rate is unknown. The chosen rate goes to the preset option and, as a float, to the
     * spinner.
     */
    final void bindEnablement()
    {
        FrameRate toUse;
        if(owner.sourceInfo.frameRate() != null)
        {
            toUse = owner.sourceInfo.frameRate();
        }
        else
        {
            toUse = FrameRate.DEFAULT;
        }

        owner.preset.frameRateOption().set(toUse);
        customFrameRateSpinner.setValue(toUse.floatValue());
    }

    /**
     * Refreshes the conversion-mode box from OutputPlanner's allowed list for the current source
     * and preset. A stored mode counts only when a rate other than LIKE_SOURCE is chosen;
     * otherwise, or when the mode is not allowed, AUTOMATIC is used. If AUTOMATIC is not in the
     * list either, nothing is selected. Once the box's listener is attached, a selection made here
     * can pass through it and be stored.
     */
    private void buildUi()
    {
        List<FrameConversionMode> allowedFrameRateChanges = OutputPlanner.frameRateLimits(
                owner.sourceInfo, owner.preset);

        frameRateHandlingBox.setModel(
                new SingleSelectionListModel<>(allowedFrameRateChanges));
        boolean frameRateSettingsVisible = owner.preset.frameRateOption().get() != FrameRateOption.LIKE_SOURCE;

        FrameConversionMode mode;
        if(frameRateSettingsVisible)
        {
            mode = owner.preset.frameConversion().get();
            if(!allowedFrameRateChanges.contains(mode))
            {
                mode = FrameConversionMode.AUTOMATIC;
            }
        }
        else
        {
            mode = FrameConversionMode.AUTOMATIC;
        }

        frameRateHandlingBox.setVisible(frameRateSettingsVisible);
        if(allowedFrameRateChanges.contains(mode))
        {
            owner.log.debug("Setting frameRateChangeHandling selected item to {}", mode);
            frameRateHandlingBox.setSelectedItem(mode);
        }
        // The audio speed row needs a visible handling row with CONFORM; for example, LIKE_SOURCE
        // always hides it.
        SwingHelper.setComponentsVisible(frameRateSettingsVisible
                && mode.equals(FrameConversionMode.CONFORM), audioSpeedLabel, audioSpeedBox);
    }

    /**
     * Settings are already in the preset, so OK mainly validates. Each failed check shows an
     * error, focuses the field concerned and returns without calling super.onOk.
     */
    @Override
    protected void onOk()
    {
        bitRateField.commit();

        // all video settings are stored in the preset right away

        if(owner.preset.qualityControl().get() == RateControlMode.BITRATE_BASED &&
                owner.preset.bitrate().get() == null)
        {
            // BITRATE_BASED without a stored bitrate is rejected. The bitrate spinner shows 1 on a
            // preset without a bitrate but stores a value only once it is changed.
            JOptionPane.showMessageDialog(this,
                    Resources.getString("TranscodingDialog.VideoSettings.Encoding.QualityControl.Warnings.BitRateRequired"),
                    Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                    JOptionPane.ERROR_MESSAGE);
            bitRateField.requestFocusInWindow();
            return;
        }

        // Overlay checks run only when the overlay check box exists and is ticked. The X and Y
        // fields are committed before the preset's overlay is read.
        if(overlayCheckBox != null && overlayCheckBox.isSelected())
        {
            overlayXSpinner.commit();
            overlayYSpinner.commit();

            if(Strings.isNullOrEmpty(overlayFileField.getText()))
            {
                JOptionPane.showMessageDialog(this,
                        Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.NoFileSelected"),
                        Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE);
                overlayFileField.requestFocusInWindow();
                return;
            }

            if(Strings.isNullOrEmpty(overlayFileField.getText()))
            {
                JOptionPane.showMessageDialog(this,
                        Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.NoFileSelected"),
                        Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE);
                overlayFileField.requestFocusInWindow();
                return;
            }

            // A null overlay in the preset is reported as incomplete settings.
            OverlaySettings overlay = owner.preset.overlay().get();
            if(overlay == null)
            {
                JOptionPane.showMessageDialog(this,
                        Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.IncompleteSettings"),
                        Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE);
                overlayFileField.requestFocusInWindow();
                return;
            }
            // Reading the overlay content may throw, and any exception is reported as an
            // unreadable overlay file.
            try
            {
                // The overlay is rejected when a value of its first track plus the X or Y offset
                // exceeds the source's maxDimension(). For example, with maxDimension 1920,
                // getRefFrames() 100 and X 1900, the sum 2000 is greater than 1920 and the check
                // fails.
                VideoTrack track = overlay.getContent().adaptTo(TrackPair.class).getFirst();
                if(track.getRefFrames() + overlay.getX() > owner.sourceInfo.maxDimension()
                        || track.getDelay() + overlay.getY() > owner.sourceInfo.maxDimension())
                {
                    JOptionPane.showMessageDialog(this,
                            Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.OutOfBounds"),
                            Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                            JOptionPane.ERROR_MESSAGE);
                    overlayXSpinner.requestFocusInWindow();
                    return;
                }
                // The transcode service must also accept the overlay content.
                if(!owner.transcodeService.supportsOverlay(overlay.getContent()))
                {
                    JOptionPane.showMessageDialog(this,
                            Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.OverlayFileTypeUnsupported"),
                            Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                            JOptionPane.ERROR_MESSAGE);
                    overlayXSpinner.requestFocusInWindow();
                    return;
                }
            }
            catch(Exception ex)
            {
                JOptionPane.showMessageDialog(this,
                        Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.CannotReadOverlayFile"),
                        Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE);
                overlayFileField.requestFocusInWindow();
                return;
            }
        }

        // For H.264 the profile box value is written again at OK, with null meaning automatic. For
        // other codecs the preset profile is left as it is.
        VideoEncoder videoEncoder = owner.preset.videoEncoder().get();
        if(videoEncoder != null && videoEncoder.getCodec().equals(Codec.H264))
        {
            owner.preset.profile().set((NamedEntity) profileBox.getSelectedItem());
        }

        // All checks passed, so BaseDialog completes the OK action.
        super.onOk();
    }

    /**
     * Empties qualityPanel and refills it for the given mode. A null mode, suppressed video or a
     * missing encoder returns early, which also skips the revalidate, the repaint and
     * updateFileSizeLabels. Any mode other than QUALITY_BASED and BITRATE_BASED leaves the panel
     * empty but still revalidates it.
     */
    private void updateQualityControls(RateControlMode mode)
    {
        qualityPanel.removeAll();

        VideoEncoder encoder = owner.preset.videoEncoder().get();
        if(mode == null || owner.preset.noVideo().get() || encoder == null)
        {
            return;
        }

        if(mode.equals(RateControlMode.QUALITY_BASED))
        {
            // Slider from 1 to 100, starting at the preset quality scale, which must lie in that
            // range or JSlider throws IllegalArgumentException. It is labelled at 1, 50 and 100.
            final JSlider slider = new JSlider(1, 100, owner.preset.qualityScale().get());

            Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
            labelTable.put(1, new JLabel(String.valueOf(1)));
            labelTable.put(50, new JLabel(String.valueOf(50)));
            labelTable.put(100, new JLabel(String.valueOf(100)));
            slider.setLabelTable(labelTable);

            qualityPanel.add(slider, "span 4, pad 0 3 0 -3, growx");
            // The label first shows only the percentage. The qscale from
            // EncodingSettings.toEncoderQuality is added only after the first slider move.
            final JLabel label = new JLabel(String.valueOf(slider.getValue()) + " %");
            label.setHorizontalAlignment(JLabel.LEFT);
            qualityPanel.add(label, new CC().span(2));
            // Each move stores the percentage, not the converted qscale, in the preset.
            slider.addChangeListener(e ->
            {
                int quality = slider.getValue();
                label.setText(String.valueOf(quality) + " %" + " (qscale=" + EncodingSettings.toEncoderQuality(quality) + ")");
                owner.preset.qualityScale().set(quality);
                owner.refreshUi(slider);
            });

        }
        else if(mode.equals(RateControlMode.BITRATE_BASED))
        {
            // The spinner works in units of BITRATE_DIVISOR with integer division, so a stored
            // 2,500,999 shows as 2500. A missing bitrate shows 1 without storing it.
            boolean barFrominitial = owner.preset.bitrate().get() != null;
            SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
            spinnerModel.setMinimum(1);
            spinnerModel.setMaximum(MAX_BITRATE / BITRATE_DIVISOR);
            spinnerModel.setValue(barFrominitial ? owner.preset.bitrate().get() / BITRATE_DIVISOR : 1);

            JSpinner bitRateSpinner = new JSpinner(spinnerModel);
            // Each change multiplies back and stores the result; for example, 2500 becomes
            // 2,500,000. The maximum of 2,000,000 gives 2,000,000,000, which stays within int
            // range.
            spinnerModel.addChangeListener(l ->
            {
                int bitRateSetting = spinnerModel.getNumber().intValue();
                owner.log.debug("setting to new average bitrate: {}", bitRateSetting);

                owner.preset.bitrate().set(bitRateSetting * BITRATE_DIVISOR);

                owner.refreshUi(bitRateSpinner);
            });
            qualityPanel.add(bitRateSpinner, "span,split");
            JLabel label = new JLabel(Resources.getString("Units.KilobitPerSecond"));
            qualityPanel.add(label);

            // A fresh file size label replaces the owner's on each rebuild in bitrate mode, so the
            // owner's fileSizeLabel refers to the one in this panel.
            owner.fileSizeLabel = new JLabel("");
            owner.fileSizeLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
            qualityPanel.add(owner.fileSizeLabel);
        }

        // Revalidation and repaint are needed because components were removed and added to a panel
        // that is already shown.
        qualityPanel.revalidate();
        qualityPanel.repaint();

        owner.updateFileSizeLabels();
    }

    /**
     * Shows the editor only for CUSTOM, and then loads the source resolution when it is known.
     * With an unknown source, the editor keeps its previous value.
     */
    private void updateSizeEditor(SizeMode option)
    {
        boolean custom = SizeMode.CUSTOM.equals(option);
        sizeEditorComponent.setVisible(custom);

        if(custom && owner.sourceInfo.resolution() != null)
        {
            sizeEditor.setValue(owner.sourceInfo.resolution());
        }
    }
}
