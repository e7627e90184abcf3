/*
 * A settings dialog for the video part of a transcoding job. It reads and writes every choice
 * through a shared QualityFilter. buildContent builds four tabs: encoding, filters, overlays and
 * LUTs. Each control is first set from the filter and only then given a listener, so building the
 * dialog does not write values back. Each listener stores the new choice in the filter and calls
 * notifyChanged, which repaints the combos whose labels depend on the source, tells the
 * DialogOwner and refreshes the bitrate hint. When the options request stream copy, codec and
 * field type are shown read-only and the three effect tabs are disabled. onOk checks the bitrate
 * and overlay input before handing over to ButtonDialog.onOk.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.app.features.FeatureChecker;
import de.lanteno.ffmpeg.FfmpegEncoder;
import de.lanteno.ffmpeg.FfmpegAudioEncoders;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodecId;
import de.lanteno.media.av.AudioEncoder;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.CodecProfile;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.PixelAspect;
import de.lanteno.media.av.profiles.VideoProfiles;
import de.lanteno.media.av.streams.VideoDimensions;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.format.FrameRateFormat;
import de.lanteno.media.components.luts.LutCategory;
import de.lanteno.media.components.luts.StartupLauncher;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.media.components.settings.AudioSpeedChangeHandling;
import de.lanteno.media.components.settings.DisplayAspectRatioOption;
import de.lanteno.media.components.settings.EncoderRegistry;
import de.lanteno.media.components.settings.FrameRateChangeHandling;
import de.lanteno.media.components.settings.FrameRateOption;
import de.lanteno.media.components.settings.MediaInfo;
import de.lanteno.media.components.settings.OverlayAlignment;
import de.lanteno.media.components.settings.OverlayPosition;
import de.lanteno.media.components.settings.OverlaySettings;
import de.lanteno.media.components.settings.OverlaySize;
import de.lanteno.media.components.settings.ProcessingMode;
import de.lanteno.media.components.settings.QualityControl;
import de.lanteno.media.components.settings.QualityFilter;
import de.lanteno.media.components.settings.ScanTypeOption;
import de.lanteno.media.components.settings.SettingsCalculator;
import de.lanteno.media.components.settings.SizeOption;
import de.lanteno.media.components.settings.SizeSetting;
import de.lanteno.media.components.settings.SourceScanType;
import de.lanteno.media.components.settings.TimecodeOverlay;
import de.lanteno.media.editors.ImageSizeEditor;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentDecorator;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialogs.MessageDialogs;
import de.lanteno.swing.fields.ChoiceField;
import de.lanteno.swing.fields.FloatField;
import de.lanteno.swing.fields.IntegerField;
import de.lanteno.swing.fields.SpinnerUtils;
import de.lanteno.swing.forms.ConstraintUtils;
import de.lanteno.swing.forms.FormBuilder;
import de.lanteno.swing.forms.FormLayout;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog is built with an OK button only. The component fields are filled in buildContent and
 * used later by the listeners and helper methods, so those methods rely on buildContent having
 * run. Several fields are package-private, and the dialog passes itself to VideoFiltersPanel and
 * to the two focus listeners.
 */
class VideoSettingsDialog extends ButtonDialog<Void> {

    static final Logger LOG = LoggerFactory.getLogger(VideoSettingsDialog.class);

    private static final int MILLIS_PER_SECOND = 1000;
    /**
     * 2000 * 1000 * 1000 = 2,000,000,000 bits per second, which still fits in an int (maximum
     * 2,147,483,647). Divided by 1000 it gives the kilobit limit of 2,000,000 that the bitrate
     * spinner and bitrateField use.
     */
    private static final int MAX_BITRATE = 2000 * MILLIS_PER_SECOND * MILLIS_PER_SECOND;

    /**
     * Receives every change notification with its source component, and supplies the text shown in
     * the bitrate hint label.
     */
    private final DialogOwner owner;
    /**
     * Only isStreamCopy is consulted here. It decides between read-only source displays and
     * editable controls, and whether the effect tabs are enabled.
     */
    private final VideoOptions options;
    /**
     * Properties of the source media: codec, frame rate, image size, aspect ratio and scan type.
     * They are used for the "like source" labels, for default values and for the overlay bounds
     * check.
     */
    final MediaInfo mediaInfo;
    /**
     * The settings model every control edits. Each setting offers getValue, setValue and
     * isEditable, and some offer resolve and setCustomValue. The editable flags decide which
     * controls are enabled or shown.
     */
    final QualityFilter qualityFilter;
    final FeatureChecker featureChecker;
    private final EncoderRegistry encoderRegistry;
    final VolumeService volumeService;
    /**
     * Only its settings are read here, for the drop-frame flag of the timecode overlay.
     */
    private final CustomConfigLoader componentBuilder;
    private final LutMenuFactory lutMenuFactory;
    private final StartupLauncher startupLauncher;

    /**
     * Holds the controls for the chosen quality mode. updateQualityPanel empties and refills it
     * whenever the encoder or the quality mode changes.
     */
    private JPanel qualityPanel;
    private JComboBox<FrameRateOption> frameRateCombo;
    FloatField frameRateField;
    private JComboBox<SizeOption> sizeCombo;
    private ImageSizeEditor sizeField;
    private JComboBox<DisplayAspectRatioOption> aspectRatioCombo;
    IntegerField aspectHeightField;
    IntegerField aspectWidthField;
    private JComboBox<QualityControl> qualityControlCombo;
    /**
     * The label, combo and quality panel of the quality row. They are shown and hidden together,
     * both at build time and from the encoder listener.
     */
    private JComponent[] qualityComponents;
    /**
     * The editor component for a custom size. It is visible only while SizeOption.CUSTOM is
     * selected.
     */
    private JComponent sizeCustomComponent;
    /**
     * The profile label and combo. updateProfileState shows or hides them as one unit.
     */
    private JComponent[] profileComponents;
    /**
     * Its upper argument works out to MAX_BITRATE / 1000 = 2,000,000. onOk commits it before
     * checking the bitrate setting.
     */
    private IntegerField bitrateField = new IntegerField(7, 1, MAX_BITRATE / MILLIS_PER_SECOND);
    /**
     * Null until the bitrate-based quality panel has been built once, which is why refreshHint
     * checks for null before writing to it.
     */
    private JLabel bitrateHintLabel;

    JCheckBox spareCheck;
    FloatField spareField;
    FloatField spareField2;
    FloatField spareField3;
    FloatField spareField4;
    boolean spareFlag;
    JComponent[] overlayComponents = new JComponent[0];
    /**
     * Read only by onOk. While this field is null or unchecked, onOk skips every overlay-file
     * check.
     */
    JCheckBox overlayEnabledCheck;
    IntegerField overlayXField;
    IntegerField overlayYField;
    JComboBox<OverlayAlignment> spareCombo;
    JXTextField overlayFileField;
    JButton overlayBrowseButton;
    JCheckBox spareCheck2;
    FloatField spareField5;
    IntegerField spareField6;
    FloatField spareField7;
    IntegerField spareField8;
    JCheckBox spareCheck3;
    ChoiceField spareChooser;
    ChoiceField spareChooser2;

    private JComboBox<CodecProfile> profileCombo;
    private JComboBox<FrameRateChangeHandling> frameRateChangeCombo;
    private JComboBox<AudioSpeedChangeHandling> audioSpeedCombo;
    private JLabel audioSpeedLabel;
    /**
     * The encoder that was selected before the current change. It is recorded from the DESELECTED
     * event so that a rejected codec choice can be rolled back to it.
     */
    private Encoder selectedEncoder;

    /**
     * Every collaborator is injected. The title and the OK-only button set go to ButtonDialog; the
     * components themselves are built later in buildContent.
     */
    @Inject
    public VideoSettingsDialog(Window parent,
            DialogOwner owner,
            VideoOptions options,
            MediaInfo mediaInfo,
            QualityFilter qualityFilter,
            FeatureChecker featureChecker,
            EncoderRegistry encoderRegistry,
            VolumeService volumeService,
            CustomConfigLoader componentBuilder,
            LutMenuFactory lutMenuFactory,
            StartupLauncher startupLauncher) {

        super(parent, Resources.getString("TranscodingDialog.VideoSettings.Title"), ButtonType.OK_BUTTON);
        this.owner = owner;
        this.options = options;
        this.mediaInfo = mediaInfo;
        this.qualityFilter = qualityFilter;
        this.featureChecker = featureChecker;
        this.encoderRegistry = encoderRegistry;
        this.volumeService = volumeService;
        this.componentBuilder = componentBuilder;
        this.lutMenuFactory = lutMenuFactory;
        this.startupLauncher = startupLauncher;

        // With DO_NOTHING_ON_CLOSE, the window's own close button neither hides nor disposes the
        // dialog by itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Builds the timecode burn-in tab. A single new TimecodeOverlay instance is created and copies
     * size, position and opacity from the filter's current overlay, if there is one. The combo
     * listeners then change that same instance and store it in qualityFilter.timecodeOverlay(),
     * while the checkbox stores it or null.
     */
    private JPanel buildOverlayPanel() {
        final TimecodeOverlay currentOverlay = qualityFilter.timecodeOverlay().getValue();
        final TimecodeOverlay overlay = new TimecodeOverlay();
        if (currentOverlay != null) {
            overlay
                    .withSize(currentOverlay.getSize())
                    .withPosition(currentOverlay.getPosition())
                    .withOpacity(currentOverlay.getOpacity());
        }
        // The drop-frame flag comes from the loaded settings each time the panel is built, not
        // from the previous overlay.
        overlay.withDropFrame(componentBuilder.getSettings().getBoolean("useDropFrame"));

        // is overlay enabled?
        final JCheckBox overlayEnabledCheck = new JCheckBox(Resources.getString("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.RenderOverlay"));
        // The box starts checked only if an overlay was already configured and its font file
        // exists on disk.
        overlayEnabledCheck.setSelected(currentOverlay != null && overlay.getFontFile().exists());

        // Without the font file the checkbox is disabled and the filter's overlay is cleared. The
        // dialog then cannot turn the overlay on, and the filter is left without one.
        if (!overlay.getFontFile().exists()) {
            // font file could not be found: disable overlay
            overlayEnabledCheck.setEnabled(false);
            qualityFilter.timecodeOverlay().setValue(null);
            LOG.warn("Disabling timecode overlay settings. Could not find specified font file {}", overlay.getFontFile());
        }

        // overlay size
        final JComboBox<OverlaySize> overlaySizeCombo = new JComboBox<>(OverlaySize.values());
        // Labels are looked up by enum name under the BurnInTimecode.Size prefix. The position
        // combo below uses the same pattern.
        ComboBoxSupport.setLabels(overlaySizeCombo, overlaySize -> Resources.getString("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Size." + overlaySize.name()));
        // Each of the three option combos starts enabled exactly when the checkbox is checked. The
        // checkbox listener keeps them in step afterwards.
        overlaySizeCombo.setEnabled(overlayEnabledCheck.isSelected());
        overlaySizeCombo.setSelectedItem(overlay.getSize());

        // overlay position
        final JComboBox<OverlayPosition> overlayPositionCombo = new JComboBox<>(OverlayPosition.values());
        ComboBoxSupport.setLabels(overlayPositionCombo, overlayPosition -> Resources.getString("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Position." + overlayPosition.name()));
        overlayPositionCombo.setEnabled(overlayEnabledCheck.isSelected());
        overlayPositionCombo.setSelectedItem(overlay.getPosition());

        // overlay alpha
        final JComboBox<Double> overlayAlphaCombo = new JComboBox<>();
        // Adding 0.25 each time gives the five values 0.0, 0.25, 0.5, 0.75 and 1.0. Quarters are
        // exact in binary floating point, so the loop reaches 1.0 exactly and includes it.
        for (double k = 0d; k <= 1; k += .25d) {
            overlayAlphaCombo.addItem(k);
        }
        // Shows each opacity as a percentage, for example 0.75 becomes "75%".
        ComboBoxSupport.setLabels(overlayAlphaCombo, d -> String.format("%.0f%%", d * 100));
        overlayAlphaCombo.setEnabled(overlayEnabledCheck.isSelected());
        // The stored opacity is selected only if it equals one of the five Double items. Otherwise
        // the combo keeps its current selection, which is 0.0, the first item added.
        overlayAlphaCombo.setSelectedItem(overlay.getOpacity());

        // listeners
        overlayEnabledCheck.addItemListener(event -> {
            JCheckBox checkBox = (JCheckBox) event.getItem();
            overlaySizeCombo.setEnabled(checkBox.isSelected());
            overlayPositionCombo.setEnabled(checkBox.isSelected());
            overlayAlphaCombo.setEnabled(checkBox.isSelected());
            qualityFilter.timecodeOverlay().setValue(checkBox.isSelected() ? overlay : null);
            notifyChanged(event.getSource());
        });
        // Combo item listeners get a DESELECTED event for the old item and then a SELECTED event
        // for the new one. The old value is written first and then replaced, so the filter ends
        // with the new size and notifyChanged runs twice. The position and opacity listeners below
        // behave the same way.
        overlaySizeCombo.addItemListener(event -> {
            qualityFilter.timecodeOverlay().setValue(overlay.withSize((OverlaySize) event.getItem()));
            notifyChanged(event.getSource());
        });
        overlayPositionCombo.addItemListener(event -> {
            qualityFilter.timecodeOverlay().setValue(overlay.withPosition((OverlayPosition) event.getItem()));
            notifyChanged(event.getSource());
        });
        overlayAlphaCombo.addItemListener((ItemEvent event) -> {
            qualityFilter.timecodeOverlay().setValue(overlay.withOpacity((double) event.getItem()));
            notifyChanged(event.getSource());
        });

        // build the ui
        final JPanel overlayPanel = new JPanel();
        // A two-column form: the checkbox row, followed by labelled rows for size, position and
        // box opacity.
        FormBuilder.create()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .container(overlayPanel)
                .localized(true)
                .bundle(Resources.getBundle())
                .label("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.TimecodeOverlay").checkBoxes(new JCheckBox[]{overlayEnabledCheck})
                .row("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.OverlaySize", overlaySizeCombo)
                .row("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.Position", overlayPositionCombo)
                .row("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.BoxOpacity", overlayAlphaCombo)
                .endSection()
                .build();

        return overlayPanel;
    }

    /**
     * Builds the LUT tab with one selector for camera LUTs and one for creative LUTs. Each starts
     * from the filter's current LUT, and its callback writes the chosen LUT straight back into the
     * filter.
     */
    private JPanel buildLutPanel() {
        final JPanel lutPanel = new JPanel();
        FormBuilder.create()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .localized(true)
                .container(lutPanel)
                .bundle(Resources.getBundle())
                .row("Luts.CameraLut", lutMenuFactory.createLutSelector(LutCategory.CAMERA_LUTS, qualityFilter.cameraLut().getValue(), lut -> qualityFilter.cameraLut().setValue(lut)))
                .row("Luts.CreativeLut", lutMenuFactory.createLutSelector(LutCategory.CREATIVE_LUTS, qualityFilter.creativeLut().getValue(), lut -> qualityFilter.creativeLut().setValue(lut)))
                .build();
        return lutPanel;
    }

    /**
     * The filters tab is a VideoFiltersPanel that receives this dialog, which gives it access to
     * the dialog's package-visible fields and methods.
     */
    private JPanel buildFiltersPanel() {
        final VideoFiltersPanel videoFiltersPanel = new VideoFiltersPanel(this);

        return videoFiltersPanel;
    }

    /**
     * The central change hook that every listener calls after updating the filter. The null guards
     * allow calls made before buildContent has created the size and aspect combos.
     */
    private void notifyChanged(Object source) {
        // we must trigger a repaint for all those components that have dynamic labels
        // based on the actually chosen input media
        if (aspectRatioCombo != null) {
            // updateUI makes the combo re-render its labels. Those labels are computed from the
            // current filter, for example rotation and size, so they would go stale without it.
            aspectRatioCombo.updateUI();
        }
        if (sizeCombo != null) {
            sizeCombo.updateUI();
        }

        // The owner is told first and the hint is refreshed afterwards, so the hint text reflects
        // the state the owner has just seen.
        owner.onSettingsChanged(source);
        refreshHint();
    }

    /**
     * Copies the owner's hint text into the bitrate hint label. It does nothing while no bitrate
     * panel exists, for example in quality-based mode before bitrate mode has been chosen.
     */
    private void refreshHint() {
        if (bitrateHintLabel != null) {
            bitrateHintLabel.setText(owner.getHintText());
        }
    }

    /**
     * Builds all four tabs, then fills the encoding tab row by row on an 11-column MigLayout. Each
     * row follows the same order: create the control, set it from the filter, then attach a
     * listener that writes back and calls notifyChanged. The final calls set the initial
     * visibility of the quality and profile rows.
     */
    @Override
    protected void buildContent(Container container) {

        JTabbedPane videoTabs = new JTabbedPane();

        JPanel encodingPanel = new JPanel();
        // The encoding tab is inserted first but filled only after the other three tabs have been
        // built.
        videoTabs.insertTab(Resources.getString("TranscodingDialog.VideoSettings.Tabs.Encoding"), null, encodingPanel, null, 0);

        JPanel videoFiltersPanel = buildFiltersPanel();
        videoTabs.insertTab(Resources.getString("TranscodingDialog.VideoSettings.Tabs.Filters"), null, videoFiltersPanel, null, 1);
        // Tabs 1 to 3 (filters, overlays, LUTs) cannot be opened while streams are copied, because
        // no re-encoding takes place.
        videoTabs.setEnabledAt(1, !this.options.isStreamCopy());

        JPanel overlayPanel = buildOverlayPanel();
        videoTabs.insertTab(Resources.getString("TranscodingDialog.VideoSettings.Tabs.Overlays"), null, overlayPanel, null, 2);
        videoTabs.setEnabledAt(2, !this.options.isStreamCopy());

        JPanel lutPanel = buildLutPanel();
        videoTabs.insertTab(Resources.getString("Luts"), null, lutPanel, null, 3);
        videoTabs.setEnabledAt(3, !this.options.isStreamCopy());

        container.setLayout(new BorderLayout());
        container.add(videoTabs, BorderLayout.CENTER);

        // video panel
        encodingPanel.setLayout(new MigLayout(LayoutConstants.defaultLayout(), LayoutConstants.columns(11)));
        // These constraints place labels across 3 columns and controls across 4 growing columns,
        // with split and skip variants for trailing fields. minWidth50 sets a minimum width of one
        // layout unit.
        final CC fillSpan3 = UI.labelConstraints().span(3);
        final CC breakSpan3 = UI.labelConstraints().newline().span(3);
        final CC fillSpan4 = new CC().span(4).growX();
        final CC nospan = new CC().span().split();
        final CC skipSpan3 = new CC().newline().skip(3).span();
        final CC minWidth50 = new CC().minWidth(String.valueOf(LayoutConstants.unitSize(1)));

        // The encoder as it is when the dialog is built. It decides the initial visibility of the
        // quality row further down.
        final Encoder currentEncoder = qualityFilter.videoEncoder().getValue();

        // video codec
        encodingPanel.add(UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.Codec")), fillSpan3);
        // With stream copy the codec row is a disabled single-entry combo. It shows the source
        // codec's name, or the "like source" text if the source codec is unknown.
        if (options.isStreamCopy()) {

            final String encoderText = mediaInfo.getVideoCodec() != null
                    ? mediaInfo.getVideoCodec().getName()
                    : Resources.getString("ProcessingOption.LikeSource");
            final JComboBox<String> encoderCombo = new JComboBox<>(new SelectableListModel<>(new String[]{encoderText}));
            encoderCombo.setEnabled(false);
            encodingPanel.add(encoderCombo, fillSpan4);

        } else {

            final List<Encoder> availableEncoders = encoderRegistry.getVideoEncoders();
            final JComboBox<Encoder> encoderCombo = new JComboBox<>(new SelectableListModel<>(availableEncoders));
            ComboBoxSupport.install(encoderCombo);
            ComboBoxSupport.setLabels(encoderCombo, EncoderLabels.DISPLAY_NAME);
            // The first enabled state depends on video copying and editability. If an encoder is
            // already set, the next branch replaces it with editability alone.
            encoderCombo.setEnabled(!qualityFilter.copyVideo().getValue() && qualityFilter.videoEncoder().isEditable());

            if (qualityFilter.videoEncoder().getValue() != null) {
                encoderCombo.setSelectedItem(qualityFilter.videoEncoder().getValue());
                encoderCombo.setEnabled(qualityFilter.videoEncoder().isEditable());

            } else {
                // Index -1 leaves the combo empty when the filter has no encoder yet.
                encoderCombo.setSelectedIndex(-1);
            }
            // The DESELECTED event arrives before SELECTED and only records the outgoing encoder.
            // The SELECTED branch checks the new encoder against the container, then applies it
            // and updates the quality and profile rows.
            encoderCombo.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    selectedEncoder = (Encoder) e.getItem();
                    return;
                }

                // The combo's selection is read here rather than the event item. After a SELECTED
                // event the two match, and the item is never null.
                Encoder encoder = (Encoder) encoderCombo.getSelectedItem();
                ContainerFormat output = qualityFilter.containerFormat().getValue();
                // The warning appears only when a container is chosen, it declares its supported
                // codecs, and the new encoder's codec is not among them.
                if (output != null
                        && output.getSupportedCodecs() != null
                        && !output.getSupportedCodecs().contains(encoder.getCodecId())) {

                    // ask the user whether to continue or not
                    final int selectedOption = MessageDialogs.showConfirm(VideoSettingsDialog.this,
                            String.format(Resources.getString("TranscodingDialog.Settings.Warnings.VideoCodecNotSupported"),
                                    encoder.getCodecId().getName(), output.getFormat().getName()),
                            Resources.getString("TranscodingDialog.Settings.Warnings.FormatIncompatibility"),
                            -1,
                            2);

                    // user has chosen not to continue, revert the encoder selection
                    if (selectedOption != 0) {
                        // The rollback is deferred with invokeLater so the selection is not
                        // changed from inside this combo's own event handling. Setting it back
                        // fires this listener again for the restored encoder. The filter's encoder
                        // is untouched because the method returns before setValue.
                        SwingUtilities.invokeLater(() -> {

                            if (selectedEncoder != null) {
                                encoderCombo.setSelectedItem(selectedEncoder);
                            } else {
                                encoderCombo.setSelectedIndex(-1);
                            }
                        });
                        return;
                    }
                }

                LOG.debug("selected encoder {}", encoder);
                // The filter receives the encoder only after any container conflict has been
                // accepted.
                qualityFilter.videoEncoder().setValue(encoder);

                // Lossless codecs and copied video get no quality settings, so the quality row is
                // hidden and its panel emptied. Otherwise quality-based control is preselected
                // and the panel rebuilt for it, even when it was already selected.
                boolean encoderOptionsEnabled = encoder != null && !qualityFilter.copyVideo().getValue() && !encoder.getCodecId().isLossless();
                ComponentDecorator.setVisible(encoderOptionsEnabled, qualityComponents);
                if (encoderOptionsEnabled) {
                    if (qualityControlCombo.getSelectedItem() == QualityControl.QUALITY_BASED) {
                        // No item event fires for an unchanged selection, so the panel is
                        // rebuilt here.
                        updateQualityPanel(QualityControl.QUALITY_BASED);
                    } else {
                        qualityControlCombo.setSelectedItem(QualityControl.QUALITY_BASED);
                    }

                } else {
                    // Passing null makes updateQualityPanel empty the panel and return.
                    updateQualityPanel(null);
                }

                // The profile row depends on the codec of the newly stored encoder.
                updateProfileState();
                notifyChanged(encoderCombo);
            });
            encodingPanel.add(encoderCombo, fillSpan4);
        }

        // video codec profile
        final JLabel profileLabel = new JLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.Profile"));
        encodingPanel.add(profileLabel, nospan);
        // The null entry stands for automatic profile choice and is shown with the "Automatic"
        // label.
        profileCombo = new JComboBox<>(new CodecProfile[]{
            null,
            VideoProfiles.LOW,
            VideoProfiles.MEDIUM,
            VideoProfiles.HIGH
        });
        ComboBoxSupport.install(profileCombo);
        ComboBoxSupport.setLabels(profileCombo, profile -> {
            if (profile == null) {
                return Resources.getString("Automatic");
            }
            return profile.getName();
        });
        // The selection is made before the listener is attached, so the initial value neither
        // writes back nor notifies the owner. Most rows below follow the same order.
        profileCombo.setSelectedItem(qualityFilter.profile().getValue());
        profileCombo.addItemListener(e -> {
            // Only SELECTED events are handled, so each change updates the filter once, even when
            // the chosen profile is the null "Automatic" entry.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                CodecProfile profile = (CodecProfile) e.getItem();
                qualityFilter.profile().setValue(profile);
                notifyChanged(profileCombo);
            }
        });
        encodingPanel.add(profileCombo);

        profileComponents = new JComponent[]{profileLabel, profileCombo};

        // video frame rate
        encodingPanel.add(UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.FrameRate")), breakSpan3);
        // The fixed frame-rate choices. CUSTOM is last and reveals frameRateField next to the
        // combo.
        frameRateCombo = new JComboBox<>(new SelectableListModel<>(new FrameRateOption[]{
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
            FrameRateOption.CUSTOM
        }));
        // Fixed presets are formatted from toFrameRate(null), since they need no source rate.
        // LIKE_SOURCE appends the source's rate in brackets when it is known. CUSTOM shows only
        // its name.
        ComboBoxSupport.setLabels(frameRateCombo, fr -> {
            if (fr == null) {
                return null;
            }
            String label = null;
            if (fr == FrameRateOption.LIKE_SOURCE) {
                label = Resources.getString("FrameRateOption_" + fr);
                if (mediaInfo.getFrameRate() != null) {
                    label = label + " (" + FrameRateFormat.format(mediaInfo.getFrameRate()) + ")";
                }
            } else if (fr == FrameRateOption.CUSTOM) {
                label = Resources.getString("FrameRateOption_" + fr);
            } else {
                label = FrameRateFormat.format(fr.toFrameRate(null));
            }
            return label;
        });
        encodingPanel.add(frameRateCombo, fillSpan4);
        frameRateField = new FloatField(5, 0.1f, 2000f);
        frameRateField.setHorizontalAlignment(JTextField.RIGHT);
        encodingPanel.add(frameRateField, "wmin p");

        // Starts with an empty model. refreshFrameRateHandling replaces the model with the options
        // that fit the current filter.
        frameRateChangeCombo = new JComboBox<>(new SelectableListModel<FrameRateChangeHandling>());
        ComboBoxSupport.setLabels(frameRateChangeCombo, cl -> {
            if (cl == null) {
                return null;
            } else {
                return Resources.getString("TranscodingDialog.VideoSettings.Encoding.FrameRateChangeHandlingOption." + cl);
            }
        });
        encodingPanel.add(frameRateChangeCombo, "span 3, growx");

        // The audio speed row matters only with CONFORM handling. refreshFrameRateHandling and the
        // change-handling listener show or hide it.
        audioSpeedLabel = UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.AudioSpeedChangeHandlingOption"));
        encodingPanel.add(audioSpeedLabel, breakSpan3);
        audioSpeedCombo = new JComboBox<AudioSpeedChangeHandling>(new SelectableListModel<AudioSpeedChangeHandling>(AudioSpeedChangeHandling.values()));
        ComboBoxSupport.setLabels(audioSpeedCombo, opt -> {
            if (opt != null) {
                return Resources.getString("AudioSpeedChangeHandlingOption." + opt.name());
            } else {
                return null;
            }
        });
        encodingPanel.add(audioSpeedCombo, fillSpan4);
        audioSpeedCombo.setSelectedItem(qualityFilter.audioSpeedHandling().getValue());
        audioSpeedCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                AudioSpeedChangeHandling audioSpeed = (AudioSpeedChangeHandling) e.getItem();
                qualityFilter.audioSpeedHandling().setValue(audioSpeed);
                notifyChanged(audioSpeedCombo);
            }
        });

        // Called before the change-handling listener is attached, so the selection it makes here
        // does not write into the filter.
        refreshFrameRateHandling();

        // Stores the chosen frame rate handling. For CONFORM outside PIPELINE mode it turns on
        // audio conforming. In PIPELINE mode with audio being copied, it stops the copy and picks
        // an audio encoder the container accepts, since conformed audio has to be re-encoded. It
        // then shows or hides the audio speed row.
        frameRateChangeCombo.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            final FrameRateChangeHandling newFrameRateChangeHandling = (FrameRateChangeHandling) frameRateChangeCombo.getSelectedItem();
            qualityFilter.frameRateChangeHandling().setValue(newFrameRateChangeHandling);
            final boolean isConformSelected = newFrameRateChangeHandling == FrameRateChangeHandling.CONFORM;

            LOG.debug("Setting frameRateChangeHandling to {}", newFrameRateChangeHandling);

            if (isConformSelected) {
                if (qualityFilter.processingMode().getValue() != ProcessingMode.PIPELINE) {
                        qualityFilter.conformAudio().setValue(true);
                } else if (qualityFilter.copyAudio().getValue()) {

                    final AudioCodecId audioCodecId = mediaInfo.getAudioCodec();
                    qualityFilter.copyAudio().setValue(Boolean.FALSE);
                    AudioEncoder targetAudioEncoder = null;
                    final List<?> supportedTargetCodecs = qualityFilter.containerFormat().getValue().getSupportedCodecs();

                    // The source's own audio codec is tried first, but only if it can be encoded
                    // and the container lists it.
                    if (audioCodecId != null && audioCodecId.isEncodable() && supportedTargetCodecs != null && supportedTargetCodecs.contains(audioCodecId)) {
                        // first, try an encoder for the source audio codec ...
                        targetAudioEncoder = encoderRegistry.getAudioEncoders().stream()
                                .filter(e2 -> e2.getCodecId().equals(audioCodecId))
                                .findFirst().orElseGet(() -> null);
                    }
                    // The fallback takes the first entry in the list, default encoder before
                    // fallback encoder, whose codec the container supports.
                    if (targetAudioEncoder == null && supportedTargetCodecs != null) {
                        // ... then fall back to the first supported default encoder
                        for (FfmpegEncoder ffmpeg : Lists.newArrayList(FfmpegAudioEncoders.DEFAULT_ENCODER, FfmpegAudioEncoders.FALLBACK_ENCODER, FfmpegAudioEncoders.DEFAULT_ENCODER, FfmpegAudioEncoders.FALLBACK_ENCODER)) {
                            if (supportedTargetCodecs.contains(ffmpeg.getCodecId())) {
                                targetAudioEncoder = ffmpeg;
                                break;
                            }
                        }
                    }
                    // If nothing matches, the audio encoder setting keeps its previous value,
                    // although audio copying has already been turned off.
                    if (targetAudioEncoder != null) {
                        qualityFilter.audioEncoder().setValue(targetAudioEncoder);
                    }
                    notifyChanged(frameRateChangeCombo);
                }
            }

            // The layout is rebuilt only when the audio speed row actually has to change
            // visibility.
            boolean needsRepack = audioSpeedLabel.isVisible() != isConformSelected;
            if (needsRepack) {
                ComponentDecorator.setVisible(isConformSelected, audioSpeedLabel, audioSpeedCombo);
                encodingPanel.invalidate();
                UI.refreshLayout(encodingPanel);
            }

            notifyChanged(frameRateChangeCombo);
        });
        frameRateField.addFocusListener(new FrameRateFocusListener(this));

        // For CUSTOM, the text field shows the rate the setting resolves to when given no source
        // rate.
        final FrameRateOption fpsCombo = qualityFilter.frameRate().getValue();
        if (fpsCombo != null) {
            frameRateCombo.setSelectedItem(qualityFilter.frameRate().getValue());
            if (fpsCombo == FrameRateOption.CUSTOM) {
                frameRateField.setValue(qualityFilter.frameRate().resolve(null).floatValue());
            }
        }
        // Stores the new option, shows the custom field only for CUSTOM and gives it focus, then
        // re-lays out the parent. It refreshes the change-handling choices last, because they
        // depend on the newly stored frame rate.
        frameRateCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {

                final FrameRateOption selectedFps = (FrameRateOption) frameRateCombo.getSelectedItem();
                LOG.debug("Selected frame rate option {}", selectedFps);
                qualityFilter.frameRate().setValue(selectedFps);

                // Choosing CUSTOM replaces any earlier custom rate with the source rate, or with
                // FrameRate.DEFAULT if the source rate is unknown.
                if (selectedFps == FrameRateOption.CUSTOM) {
                    // reset custom frame rate based on media
                    resetCustomFrameRate();
                }

                frameRateField.setVisible(FrameRateOption.CUSTOM.equals(selectedFps));
                if (selectedFps == FrameRateOption.CUSTOM) {
                    frameRateField.requestFocusInWindow();
                }
                // validate makes the parent lay itself out again after the custom field has been
                // shown or hidden.
                frameRateField.getParent().validate();

                refreshFrameRateHandling();

                notifyChanged(frameRateCombo);
            }
        });
        frameRateCombo.setEnabled(qualityFilter.frameRate().isEditable());
        // The custom field is visible at start only when the stored option is CUSTOM.
        frameRateField.setVisible(fpsCombo == FrameRateOption.CUSTOM);

        // video size
        encodingPanel.add(UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.Size")), breakSpan3);
        sizeCombo = new JComboBox<>(new SelectableListModel<>(SizeOption.values()));
        ComboBoxSupport.install(sizeCombo);
        // Builds each size label. The 25% and 50% options are wrapped in the SizeOption_SCALED
        // text. LIKE_SOURCE and the two scaled options get a size suffix computed from the source.
        // Other fixed sizes append their own resolved size, and CUSTOM gets no suffix.
        ComboBoxSupport.setLabels(sizeCombo, size -> {
            String label = null;
            if (size == null) {
                return null;
            }

            final Set<SizeOption> alwaysLabelledOptions = Sets.newHashSet(
                    SizeOption.SCALED_25_PERCENT,
                    SizeOption.SCALED_50_PERCENT);

            if (alwaysLabelledOptions.contains(size)) {
                label = Resources.formatText("SizeOption_SCALED", new Object[]{Resources.getString("SizeOption_" + size)});
            } else {
                label = Resources.getString("SizeOption_" + size);
            }

            final Set<SizeOption> hintlessOptions = Sets.newHashSet(
                    SizeOption.LIKE_SOURCE,
                    SizeOption.SCALED_25_PERCENT,
                    SizeOption.SCALED_50_PERCENT);

            if (hintlessOptions.contains(size)) {
                final ImageSize srcImageSize = mediaInfo.getImageSize();
                // A native size, frame rate and pixel aspect are passed on only when the source
                // has exactly one of each. Otherwise null, or 0 for the rate, is used.
                final ImageSize nativeSize = mediaInfo.getImageSizes().size() == 1
                        ? mediaInfo.getImageSizes().iterator().next()
                        : null;
                final float sourceFrameRate = mediaInfo.getFrameRates().size() == 1
                        ? mediaInfo.getFrameRates().iterator().next()
                        : 0;
                final PixelAspect pixelAspect = mediaInfo.getPixelAspects().size() == 1
                        ? mediaInfo.getPixelAspects().iterator().next()
                        : null;

                // A copy of the filter with size set to LIKE_SOURCE gives the output size before
                // scaling, with the other settings such as rotation still applied. The real filter
                // is not touched. size.resolve then turns that base into the size this option
                // gives.
                final QualityFilter clonedFilter = qualityFilter.copy();
                clonedFilter.size().setValue(SizeOption.LIKE_SOURCE);
                final ImageSize computedImageSize = SettingsCalculator.computeImageSize(srcImageSize, nativeSize, sourceFrameRate, pixelAspect, clonedFilter);
                if (computedImageSize != null) {
                    label += " (" + size.resolve(computedImageSize) + ")";
                }
            } else if (size != SizeOption.CUSTOM) {
                label += " (" + size.resolve(null) + ")";
            }
            return label;
        });
        encodingPanel.add(sizeCombo, fillSpan4);
        // The editor starts with the filter's size resolved against the source image size.
        sizeField = new ImageSizeEditor(qualityFilter.size().resolve(mediaInfo.getImageSize()));
        final SizeOption sizeOption = qualityFilter.size().getValue();
        sizeCombo.setSelectedItem(sizeOption);
        sizeCombo.setEnabled(!options.isStreamCopy() && qualityFilter.size().isEditable());
        // The order of steps matters. updateSizeCustom first seeds the editor with the source
        // size, and the CUSTOM branch then stores whatever the editor holds. Switching to CUSTOM
        // therefore makes the source dimensions the custom value.
        sizeCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                final SizeOption skinnedSize = (SizeOption) sizeCombo.getSelectedItem();
                updateSizeCustom(skinnedSize);
                qualityFilter.size().setValue(skinnedSize);
                if (skinnedSize == SizeOption.CUSTOM) {
                    qualityFilter.size().setCustomValue(sizeField.getValue());
                }
                notifyChanged(sizeCombo);
            }
        });
        sizeField.setValue(qualityFilter.size().resolve(mediaInfo.getImageSize()));
        // Every committed edit in the size editor becomes the filter's custom size and is reported
        // to the owner.
        sizeField.addPropertyChangeListener("value", e -> {
            qualityFilter.size().setCustomValue(sizeField.getValue());
            notifyChanged(sizeField);
        });

        sizeCustomComponent = sizeField.getComponent();
        final SizeSetting sizeSetting = qualityFilter.size();
        // The custom editor is shown only for CUSTOM. In that case it is refilled with the stored
        // custom size, resolved without a source size.
        sizeCustomComponent.setVisible(SizeOption.CUSTOM.equals(sizeSetting.getValue()));
        if (SizeOption.CUSTOM.equals(sizeSetting.getValue())) {
            sizeField.setValue(sizeSetting.resolve(null));
        }
        encodingPanel.add(sizeCustomComponent, nospan);

        // display aspect ratio
        encodingPanel.add(UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.DisplayAspectRatio")), breakSpan3);
        aspectRatioCombo = new JComboBox<>(new SelectableListModel<>(DisplayAspectRatioOption.values()));
        aspectRatioCombo.setEnabled(!options.isStreamCopy() && qualityFilter.displayAspectRatio().isEditable());
        encodingPanel.add(aspectRatioCombo, fillSpan4);

        // LIKE_SOURCE shows the source display ratio, flipped when rotation is 90 or 270 degrees,
        // so a 16:9 source reads 9:16. PHYSICAL shows the aspect ratio of the output size resolved
        // against the source size.
        ComboBoxSupport.setLabels(aspectRatioCombo, selectedAspect -> {
            String label = null;
            if (selectedAspect == null) {
                return null;
            }
            label = Resources.getString("DisplayAspectRatioOption_" + selectedAspect);

            if (selectedAspect == DisplayAspectRatioOption.LIKE_SOURCE && mediaInfo.getDisplayAspectRatio() != null) {
                final OrientationMode orientationMode = qualityFilter.rotation().getValue();
                boolean rotate90DegOrMore = orientationMode.equals(OrientationMode.ROTATE_90)
                        || orientationMode.equals(OrientationMode.ROTATE_270);
                final AspectRatio pixelAspectRatio = (rotate90DegOrMore ? mediaInfo.getDisplayAspectRatio().inverted() : mediaInfo.getDisplayAspectRatio());
                label += " (" + pixelAspectRatio + ")";
            } else if (selectedAspect == DisplayAspectRatioOption.PHYSICAL && mediaInfo.getImageSize() != null) {
                label += " (" + qualityFilter.size().resolve(mediaInfo.getImageSize()).getAspectRatio() + ")";
            }

            return label;
        });

        // The width and height fields for a custom ratio, separated by a colon label. They are
        // visible only while CUSTOM is selected.
        aspectWidthField = new IntegerField(4, 1, 9999);
        encodingPanel.add(aspectWidthField, ConstraintUtils.copy(minWidth50).split().span());
        final JLabel aspectColon = new JLabel(":");
        encodingPanel.add(aspectColon);
        aspectHeightField = new IntegerField(4, 1, 9999);
        encodingPanel.add(aspectHeightField, minWidth50);
        aspectHeightField.addFocusListener(new AspectRatioFocusListener(this));

        final JComponent[] customArComponents = new JComponent[]{aspectWidthField, aspectColon, aspectHeightField};
        ComponentDecorator.setVisible(qualityFilter.displayAspectRatio().getValue() == DisplayAspectRatioOption.CUSTOM, customArComponents);

        if (qualityFilter.displayAspectRatio().getValue() != null) {
            aspectRatioCombo.setSelectedItem(qualityFilter.displayAspectRatio().getValue());
            ComponentDecorator.setVisible(DisplayAspectRatioOption.CUSTOM == qualityFilter.displayAspectRatio().getValue(), customArComponents);
        }

        // The fields start with the ratio the setting resolves to against the source, for example
        // 16 and 9 for a 16:9 result.
        AspectRatio displayAspectRatio = qualityFilter.displayAspectRatio().resolve(mediaInfo.getDisplayAspectRatio());
        if (displayAspectRatio != null) {
            aspectWidthField.setValue(displayAspectRatio.getNumerator());
            aspectHeightField.setValue(displayAspectRatio.getDenominator());
        }
        // Shows the custom fields only for CUSTOM. It fills them with the ratio the option
        // resolves to against the source, or clears them if nothing resolves. Then it stores the
        // option.
        aspectRatioCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {

                final DisplayAspectRatioOption selectedOption = (DisplayAspectRatioOption) aspectRatioCombo.getSelectedItem();
                ComponentDecorator.setVisible(DisplayAspectRatioOption.CUSTOM == selectedOption, customArComponents);

                final AspectRatio arValue = selectedOption.resolve(mediaInfo.getDisplayAspectRatio());
                if (arValue != null) {
                    aspectWidthField.setValue(arValue.getNumerator());
                    aspectHeightField.setValue(arValue.getDenominator());
                } else {
                    aspectWidthField.setValue(null);
                    aspectHeightField.setValue(null);
                }

                qualityFilter.displayAspectRatio().setValue(selectedOption);

                notifyChanged(aspectRatioCombo);
            }
        });

        // rotation policy
        encodingPanel.add(UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.Rotation")), breakSpan3);
        final JComboBox<OrientationMode> rotationPolicyCombo = new JComboBox<OrientationMode>(new SelectableListModel<OrientationMode>(
                OrientationMode.values()));
        ComboBoxSupport.setLabels(rotationPolicyCombo, rotationOrientation -> {
            if (rotationOrientation != null) {
                return Resources.getString("RotationPolicy_" + rotationOrientation);
            }

            return null;
        });
        rotationPolicyCombo.setEnabled(!options.isStreamCopy() && qualityFilter.rotation().isEditable());
        encodingPanel.add(rotationPolicyCombo, fillSpan4);

        rotationPolicyCombo.setSelectedItem(qualityFilter.rotation().getValue());
        // Besides notifyChanged, the size and aspect combos are repainted, because their labels
        // include dimensions and ratios that depend on rotation.
        rotationPolicyCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {

                final OrientationMode rotationOrientation = (OrientationMode) rotationPolicyCombo.getSelectedItem();

                qualityFilter.rotation().setValue(rotationOrientation);
                LOG.debug("setting rotation policy to {}", rotationOrientation);
                notifyChanged(rotationPolicyCombo);
                sizeCombo.repaint();
                aspectRatioCombo.repaint();
            }
        });

        // field type
        encodingPanel.add(UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.FieldType")), breakSpan3);
        // With stream copy the field type cannot be changed. The label says progressive or
        // interlaced only when the whole source is one kind, and "like source" otherwise.
        if (options.isStreamCopy()) {

            final SourceScanType scanType = mediaInfo.getScanType();
            final String scanTypeRenderedLabel = scanType == SourceScanType.ALL_PROGRESSIVE
                    ? Resources.getString("ScanType_PROGRESSIVE")
                    : scanType == SourceScanType.ALL_INTERLACED
                    ? Resources.getString("ScanType_INTERLACED")
                    : Resources.getString("ProcessingOption.LikeSource");
            encodingPanel.add(new JLabel(scanTypeRenderedLabel), fillSpan4);

        } else {

            // Interlaced field orders are offered only if the current encoder supports them.
            final JComboBox<ScanTypeOption> scanTypeCombo = new JComboBox<>(new SelectableListModel<>(qualityFilter.videoEncoder().getValue() != null && qualityFilter.videoEncoder().getValue().supportsInterlaced()
                    ? new ScanTypeOption[]{
                        ScanTypeOption.PROGRESSIVE,
                        ScanTypeOption.INTERLACED_TOP_FIELD_FIRST,
                        ScanTypeOption.INTERLACED_BOTTOM_FIELD_FIRST
                    }
                    : new ScanTypeOption[]{
                        ScanTypeOption.PROGRESSIVE
                    }));
            // The stored scan type is selected only if it appears in the list offered for the
            // current encoder.
            scanTypeCombo.setSelectedItem(qualityFilter.scanType().getValue());
            scanTypeCombo.setEnabled(qualityFilter.scanType().isEditable());

            ComboBoxSupport.setLabels(scanTypeCombo, scanType -> {
                if (scanType != null) {
                    return Resources.getString("ScanTypeOption_" + scanType);
                }

                return null;
            });
            // The field type is one of the inputs to the frame-rate handling choices, so those are
            // rebuilt after each change.
            scanTypeCombo.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final ScanTypeOption fieldType = (ScanTypeOption) scanTypeCombo.getSelectedItem();
                    qualityFilter.scanType().setValue(fieldType);
                    LOG.debug("setting scan type to {}", fieldType);
                    notifyChanged(scanTypeCombo);
                    refreshFrameRateHandling();
                }
            });
            encodingPanel.add(scanTypeCombo, fillSpan4);
        }

        final JLabel compressionQualityLabel = UI.sectionLabel(Resources.getString("TranscodingDialog.VideoSettings.Encoding.Labels.QualityControl"));
        final QualityControl qualityControl = qualityFilter.qualityControl().getValue();
        encodingPanel.add(compressionQualityLabel, breakSpan3);
        qualityControlCombo = new JComboBox<>(new SelectableListModel<>(QualityControl.values()));
        qualityControlCombo.setEnabled(qualityFilter.qualityControl().isEditable());
        encodingPanel.add(qualityControlCombo, fillSpan4);

        qualityPanel = new JPanel();
        qualityPanel.setLayout(new MigLayout(LayoutConstants.compactLayout().hideMode(0), LayoutConstants.columns(8)));
        encodingPanel.add(qualityPanel, skipSpan3);

        this.qualityComponents = new JComponent[]{compressionQualityLabel, qualityControlCombo, qualityPanel};
        // The quality row is shown only when a quality mode is set, video is not copied and the
        // encoder is set and not lossless. In addition, either the mode itself must be editable or
        // the setting of the chosen mode must be. For example, a fixed BITRATE_BASED mode with an
        // editable bitrate still shows the row.
        ComponentDecorator.setVisible(qualityControl != null
                && !qualityFilter.copyVideo().getValue()
                && currentEncoder != null
                && !currentEncoder.getCodecId().isLossless()
                && (qualityFilter.qualityControl().isEditable() || qualityFilter.bitrate().isEditable() && qualityFilter.qualityControl().getValue().equals(QualityControl.BITRATE_BASED) || qualityFilter.quality().isEditable() && qualityFilter.qualityControl().getValue().equals(QualityControl.QUALITY_BASED)), qualityComponents);

        // The panel is built once for the stored mode before the listener exists. Later the
        // listener, or the encoder listener, rebuilds it.
        if (qualityControl != null) {
            qualityControlCombo.setSelectedItem(qualityControl);

            updateQualityPanel(qualityControl);
        }

        qualityControlCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                final QualityControl selectedControl = (QualityControl) qualityControlCombo.getSelectedItem();
                qualityFilter.qualityControl().setValue(selectedControl);
                updateQualityPanel(selectedControl);
                // The dialog itself is passed as the source of this change rather than the combo.
                notifyChanged(VideoSettingsDialog.this);
            }
        });
        updateProfileState();
    }

    /**
     * Shows the profile row only without stream copy and only for an encoder whose codec equals
     * CodecIds.WITH_PROFILES.
     */
    private void updateProfileState() {
        final Encoder encoder = qualityFilter.videoEncoder().getValue();
        ComponentDecorator.setVisible(!options.isStreamCopy() && encoder != null && CodecIds.WITH_PROFILES.equals(encoder.getCodecId()), profileComponents);
    }

    /**
     * Sets both the filter's custom rate and the text field to the source frame rate, or to
     * FrameRate.DEFAULT when the source rate is unknown. This keeps the two in step.
     */
    final void resetCustomFrameRate() {
        final FrameRate srcFps = mediaInfo.getFrameRate() != null
                ? mediaInfo.getFrameRate()
                : FrameRate.DEFAULT;
        qualityFilter.frameRate().setCustomValue(srcFps);
        frameRateField.setValue(srcFps.floatValue());
    }

    /**
     * Rebuilds the change-handling choices from SettingsCalculator for the current media and
     * filter, and picks the entry to select. With LIKE_SOURCE no conversion happens, so the combo
     * is hidden and AUTOMATIC is chosen. Otherwise the stored handling is kept if it is still
     * offered, and AUTOMATIC is used if not.
     */
    private void refreshFrameRateHandling() {
        final List<FrameRateChangeHandling> availableOptions = SettingsCalculator.getFrameRateChangeHandlingOptions(mediaInfo, qualityFilter);
        frameRateChangeCombo.setModel(new SelectableListModel<>(availableOptions));

        final boolean isFrameRateConversionEnabled = qualityFilter.frameRate().getValue() != FrameRateOption.LIKE_SOURCE;
        FrameRateChangeHandling selectedFrameRateHandling;

        if (isFrameRateConversionEnabled) {
            selectedFrameRateHandling = qualityFilter.frameRateChangeHandling().getValue();
            // A null stored handling is not in the list either, so it also falls back to
            // AUTOMATIC.
            if (!availableOptions.contains(selectedFrameRateHandling)) {
                selectedFrameRateHandling = FrameRateChangeHandling.AUTOMATIC;
            }
        } else {
            selectedFrameRateHandling = FrameRateChangeHandling.AUTOMATIC;
        }

        frameRateChangeCombo.setVisible(isFrameRateConversionEnabled);
        // If AUTOMATIC is not offered but exactly one option is, that option is selected. With
        // several options and no match, the new model's default selection stays.
        if (availableOptions.contains(selectedFrameRateHandling)) {
            LOG.debug("Setting frameRateChangeHandling selected item to {}", selectedFrameRateHandling);
            frameRateChangeCombo.setSelectedItem(selectedFrameRateHandling);
        } else if (availableOptions.size() == 1) {
            frameRateChangeCombo.setSelectedIndex(0);
        }
        // The audio speed row appears only when conversion is on and the chosen handling is
        // CONFORM.
        ComponentDecorator.setVisible(isFrameRateConversionEnabled && selectedFrameRateHandling.equals(FrameRateChangeHandling.CONFORM), audioSpeedLabel, audioSpeedCombo);
    }

    /**
     * Checks the input before closing. Each failed check shows a message, focuses the field
     * involved and returns before super.onOk. On success the selected profile is written to the
     * filter and the base class's OK handling runs.
     */
    @Override
    protected void onOk() {
        bitrateField.commit();

        // Bitrate-based control cannot go ahead without a bitrate value in the filter.
        if (qualityFilter.qualityControl().getValue() == QualityControl.BITRATE_BASED && qualityFilter.bitrate().getValue() == null) {
            MessageDialogs.showMessage(this,
                    Resources.getString("TranscodingDialog.VideoSettings.Encoding.QualityControl.Warnings.BitRateRequired"),
                    Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                    0);
            bitrateField.requestFocusInWindow();
            return;
        }

        // check overlay file
        if (overlayEnabledCheck != null && overlayEnabledCheck.isSelected()) {
            overlayXField.commit();
            overlayYField.commit();

            if (Strings.isNullOrEmpty(overlayFileField.getText())) {
                // no overlay file selected
                MessageDialogs.showMessage(this,
                        Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.NoFileSelected"),
                        Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        0);
                overlayFileField.requestFocusInWindow();
                return;
            } else if (Strings.isNullOrEmpty(overlayFileField.getText())) {
                MessageDialogs.showMessage(this,
                        Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.NoFileSelected"),
                        Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        0);
                overlayFileField.requestFocusInWindow();
                return;
            } else if (qualityFilter.overlay().getValue() == null) {
                // incomplete overlay settings
                MessageDialogs.showMessage(this,
                        Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.IncompleteSettings"),
                        Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        0);
                overlayFileField.requestFocusInWindow();
                return;
            } else {
                // Reading the overlay source's video stream dimensions can fail. Any exception
                // from these checks is reported as an unreadable overlay file.
                try {
                    final OverlaySettings overlay = qualityFilter.overlay().getValue();
                    final VideoDimensions ovl = overlay.getSource().getStream(VideoStream.class).getDimensions();

                    // The overlay's right edge (width plus X) and bottom edge (height plus Y) are
                    // each compared with mediaInfo.getFrameSize().
                    if (ovl.getWidth() + overlay.getX() > mediaInfo.getFrameSize()
                            || ovl.getHeight() + overlay.getY() > mediaInfo.getFrameSize()) {
                        // overlay out of bounds
                        MessageDialogs.showMessage(this,
                                Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.OutOfBounds"),
                                Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                                0);
                        overlayXField.requestFocusInWindow();
                        return;
                    }
                    // The encoder registry decides whether the overlay source's format can be
                    // used.
                    if (!encoderRegistry.isSupportedOverlay(overlay.getSource())) {
                        // unsupported overlay format selected
                        MessageDialogs.showMessage(this,
                                Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.OverlayFileTypeUnsupported"),
                                Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                                0);
                        overlayXField.requestFocusInWindow();
                        return;
                    }
                } catch (Exception e) {
                    // overlay file could not be read
                    MessageDialogs.showMessage(this,
                            Resources.getString("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.CannotReadOverlayFile"),
                            Resources.getString("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                            0);
                    overlayFileField.requestFocusInWindow();
                    return;
                }
            }
        }

        final Encoder encoder = qualityFilter.videoEncoder().getValue();
        // For the profile codec the combo's current item is stored again, so the filter matches
        // what is shown when OK is pressed.
        if (encoder != null && encoder.getCodecId().equals(CodecIds.WITH_PROFILES)) {
            qualityFilter.profile().setValue((CodecProfile) profileCombo.getSelectedItem());
        }

        super.onOk();
    }

    /**
     * Empties the quality panel, then refills it for the given mode. It stays empty for a null
     * mode, copied video or no encoder. Quality mode gets a 1 to 100 slider with a percent label;
     * bitrate mode gets a kilobit spinner, a unit label and the hint label.
     */
    private void updateQualityPanel(final QualityControl qualityControl) {
        qualityPanel.removeAll();
        final Encoder encoder = qualityFilter.videoEncoder().getValue();
        if (qualityControl == null || qualityFilter.copyVideo().getValue() || encoder == null) {
            return;
        }

        if (qualityControl.equals(QualityControl.QUALITY_BASED)) {

            // The slider covers 1 to 100 and starts at the filter's quality value. Its label table
            // marks 1, 50 and 100.
            final JSlider qualitySlider = new JSlider(JSlider.HORIZONTAL, 1, 100, qualityFilter.quality().getValue());
            final Hashtable<Integer, JLabel> labels = new Hashtable<>();
            labels.put(1, new JLabel("1"));
            labels.put(50, new JLabel("50"));
            labels.put(100, new JLabel("100"));
            qualitySlider.setLabelTable(labels);

            qualityPanel.add(qualitySlider, "span 4, pad 0 3 0 -3, growx");
            final JLabel compressionQualityLabelPct = new JLabel(String.valueOf(qualitySlider.getValue()) + " %");
            compressionQualityLabelPct.setHorizontalAlignment(JLabel.LEFT);
            qualityPanel.add(compressionQualityLabelPct, new CC().span(2));

            // A JSlider fires change events continuously while it is dragged. Each step updates
            // the percent label and the filter and notifies the owner.
            qualitySlider.addChangeListener((ChangeEvent e) -> {
                final int compressionQuality = qualitySlider.getValue();
                compressionQualityLabelPct.setText(String.valueOf(compressionQuality) + " %");
                qualityFilter.quality().setValue(compressionQuality);

                notifyChanged(qualitySlider);
            });

        } else if (qualityControl.equals(QualityControl.BITRATE_BASED)) {
            // The filter keeps bits per second and the spinner shows kilobits, so 5,000,000 is
            // shown as 5000. The spinner runs from 1 to 2,000,000 in steps of 500 and shows 1 when
            // no bitrate is set.
            final boolean bitrateSet = qualityFilter.bitrate().getValue() != null;

            SpinnerNumberModel bitrateModel = new SpinnerNumberModel();
            bitrateModel.setMinimum(1);
            bitrateModel.setMaximum(MAX_BITRATE / 1000);
            bitrateModel.setStepSize(500);
            bitrateModel.setValue((bitrateSet ? (qualityFilter.bitrate().getValue() / 1000) : 1));

            final JSpinner bitrateSpinner = new JSpinner(bitrateModel);
            SpinnerUtils.configure(bitrateSpinner);
            bitrateModel.addChangeListener(e -> {
                final int bitrateK = bitrateModel.getNumber().intValue();
                LOG.debug("setting to new average bitrate: {}", bitrateK);
                // Converts back to bits: 2,000,000 kbit/s times 1000 is 2,000,000,000, which is
                // still within int range.
                qualityFilter.bitrate().setValue(bitrateK * 1000);
                notifyChanged(bitrateSpinner);
            });
            qualityPanel.add(bitrateSpinner, "span,split");
            final JLabel bitrateLabel = new JLabel(Resources.getString("Units.KilobitPerSecond"));
            qualityPanel.add(bitrateLabel);
            // A new hint label replaces the previous one on each rebuild. refreshHint at the end
            // of this method fills in its text.
            bitrateHintLabel = new JLabel("");
            bitrateHintLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
            qualityPanel.add(bitrateHintLabel);
        }

        // Components added after the panel was laid out need revalidate and repaint before they
        // appear.
        qualityPanel.revalidate();
        qualityPanel.repaint();

        refreshHint();
    }

    /**
     * Shows the custom size editor only for CUSTOM. When the source size is known, it seeds the
     * editor with that size, replacing the editor's earlier value.
     */
    private void updateSizeCustom(final SizeOption imageSize) {
        final boolean useCustomSize = SizeOption.CUSTOM.equals(imageSize);
        sizeCustomComponent.setVisible(useCustomSize);
        if (useCustomSize && mediaInfo.getImageSize() != null) {
            sizeField.setValue(mediaInfo.getImageSize());
        }
    }
}// end class VideoSettingsDialog
