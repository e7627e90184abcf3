/*
 * Builds a tabbed Swing dialog that edits the video part of a transcoding Preset: encoder, H.264
 * profile, frame rate and its conversion handling, output size, display aspect ratio, rotation,
 * scan type, quality mode, plus filter, timecode overlay and LUT tabs. Each control writes its
 * choice straight into the matching attribute of the shared `encoding` preset and then calls
 * refreshSettings, which repaints the combos whose labels are computed from the current settings
 * and pushes the sender into the `summary` binding shown in the bitrate label. When the `codec`
 * toggle state is enabled, the encoder and scan type are shown read-only from the source analysis,
 * size, aspect and rotation are disabled, and the filter, overlay and LUT tabs are turned off.
 * buildContent assigns most UI fields, so the helper methods that touch them only work after it
 * has run. onOk validates bitrate and overlay input and keeps the dialog open on any failure.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.core.feature.AppStore;
import de.lanteno.base.Holder;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.media.av.VideoEncoder;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.codec.H264Profile;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.transcode.AspectRatioOption;
import de.lanteno.media.components.transcode.EncoderEngine;
import de.lanteno.media.components.transcode.FrameConversionMode;
import de.lanteno.media.components.transcode.FrameRateOption;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.OutputResolver;
import de.lanteno.media.components.transcode.OverlayPosition;
import de.lanteno.media.components.transcode.OverlaySettings;
import de.lanteno.media.components.transcode.OverlaySize;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetAttribute;
import de.lanteno.media.components.transcode.ResolutionAttribute;
import de.lanteno.media.components.transcode.ResolutionOption;
import de.lanteno.media.components.transcode.ScanTypeMix;
import de.lanteno.media.components.transcode.ScanTypeOption;
import de.lanteno.media.components.transcode.SpeedChangeMode;
import de.lanteno.media.components.transcode.TimeCodePosition;
import de.lanteno.media.components.transcode.OverlayTimeCodeSettings;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.media.components.transcode.VideoQualityMode;
import de.lanteno.media.widgets.ResolutionPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.lut.LutSelectable;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.autocomplete.FloatTextField;
import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.form.CcCopier;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.inject.Inject;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OK-only dialog whose result type is Void; its effect is the set of changes written into
 * `encoding` while it is open.
 */
class VideoSettingsDialog extends ButtonDialog<Void> {

    /**
     * Records the selections made in the combos at debug level, and warns when the timecode
     * overlay has to be switched off.
     */
    static final Logger LOG = LoggerFactory.getLogger(VideoSettingsDialog.class);

    /**
     * Converts between the kbit/s shown in the bitrate spinner and the bit/s stored in the preset,
     * e.g. 5000 in the spinner is stored as 5,000,000.
     */
    private static final int KILO = 1000;
    /**
     * Upper bound in bit/s; the spinner maximum is MAX_BITRATE / KILO = 2,000,000 kbit/s, and
     * 2,000,000 * KILO still fits in an int (below 2,147,483,647), so the multiplication in the
     * spinner listener cannot overflow.
     */
    private static final int MAX_BITRATE = 2000000000;

    /**
     * Receives the component that caused each change in refreshSettings; its value is the text
     * shown in bitrateLabel.
     */
    private final ValueBinding summary;
    /**
     * When enabled, the encoder and scan type become read-only displays of the source, size,
     * aspect ratio and rotation are disabled, the profile row is hidden and tabs 1 to 3 are
     * disabled.
     */
    private final ToggleState codec;

    /**
     * Builds the overlay tab around one OverlayTimeCodeSettings object that the listeners mutate
     * and store back; a null timecodeOverlay value means no overlay.
     */
    private JPanel createOverlayPanel() {
        // The stored settings are not edited in place; their size, position and opacity are copied
        // into a new object below.
        final OverlayTimeCodeSettings currentSettings = encoding.timecodeOverlay().getValue();
        final OverlayTimeCodeSettings overlaySettings = new OverlayTimeCodeSettings();
        if (currentSettings != null) {
            overlaySettings.setSize(currentSettings.getSize())
                    .setPosition(currentSettings.getPosition())
                    .setBackgroundOpacity(currentSettings.getBackgroundOpacity());
        }
        // Drop-frame always comes from the "useDropFrame" preference, not from the stored overlay.
        overlaySettings.setDropFrame(settingsManager.getSettings().getBoolean("useDropFrame"));

        final JCheckBox okBox = new JCheckBox(Resources.getText("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.RenderOverlay"));
        // Starts checked only when an overlay was stored and the font file exists.
        okBox.setSelected(currentSettings != null && overlaySettings.getFontFile().exists());
        // Without the font file, the overlay cannot be enabled and any stored overlay is cleared
        // as soon as the tab is built.
        if (!overlaySettings.getFontFile().exists()) {
            okBox.setEnabled(false);
            encoding.timecodeOverlay().setValue(null);
            LOG.warn("Disabling timecode overlay settings. Could not find specified font file {}", overlaySettings.getFontFile());
        }

        // Labels come from resource keys built from each enum constant name.
        final JComboBox<OverlaySize> overlaySize = new JComboBox<OverlaySize>(OverlaySize.values());
        ComboBoxSupport.setLabelFunction(overlaySize, size -> Resources.getText("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Size." + size.name()));
        // The three option combos follow the checkbox state, both here and in its listener.
        overlaySize.setEnabled(okBox.isSelected());
        overlaySize.setSelectedItem(overlaySettings.getSize());

        final JComboBox<TimeCodePosition> overlayPosition = new JComboBox<TimeCodePosition>(TimeCodePosition.values());
        ComboBoxSupport.setLabelFunction(overlayPosition, position -> Resources.getText("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Position." + position.name()));
        overlayPosition.setEnabled(okBox.isSelected());
        overlayPosition.setSelectedItem(overlaySettings.getPosition());

        final JComboBox<Double> backgroundOpacityCombo = new JComboBox<>();
        // Yields 0, 0.25, 0.5, 0.75 and 1.0; quarter steps are exact in binary, so 1.0 is reached
        // exactly and the loop adds five items.
        for (double value = 0D; value <= 1D; value += 0.25d) {
            backgroundOpacityCombo.addItem(value);
        }
        // Shows each fraction as a whole percentage, e.g. 0.75 becomes "75%".
        ComboBoxSupport.setLabelFunction(backgroundOpacityCombo, opacity -> String.format("%.0f%%", opacity * 100d));
        backgroundOpacityCombo.setEnabled(okBox.isSelected());
        backgroundOpacityCombo.setSelectedItem(overlaySettings.getBackgroundOpacity());

        // For a checkbox the event item is the checkbox itself, so its current selection drives
        // the enable state.
        okBox.addItemListener(event -> {
            JCheckBox eventOkBox = (JCheckBox) event.getItem();
            overlaySize.setEnabled(eventOkBox.isSelected());
            overlayPosition.setEnabled(eventOkBox.isSelected());
            backgroundOpacityCombo.setEnabled(eventOkBox.isSelected());
            // Checking stores the shared settings object; unchecking stores null.
            encoding.timecodeOverlay().setValue(eventOkBox.isSelected() ? overlaySettings : null);
            refreshSettings(event.getSource());
        });

        // The combo fires a DESELECTED event for the old item before the SELECTED one for the new
        // item, and this listener handles both, so the final stored size is the new one. The
        // setters return the same settings object, which is what gets stored.
        overlaySize.addItemListener(event -> {
            encoding.timecodeOverlay().setValue(overlaySettings.setSize((OverlaySize) event.getItem()));
            refreshSettings(event.getSource());
        });

        overlayPosition.addItemListener(event -> {
            encoding.timecodeOverlay().setValue(overlaySettings.setPosition((TimeCodePosition) event.getItem()));
            refreshSettings(event.getSource());
        });

        // Stores the chosen opacity on the shared settings object, as the size and position
        // listeners do.
        backgroundOpacityCombo.addItemListener(event -> {
            encoding.timecodeOverlay().setValue(overlaySettings.setBackgroundOpacity((Double) event.getItem()));
            refreshSettings(event.getSource());
        });

        // Lays out a header, the checkbox and three labelled rows in a two-column form.
        JPanel overlayPanel = new JPanel();
        FormBuilder.start()
                .style(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .into(overlayPanel)
                .setGrowable(true)
                .withFactory(Resources.getFactory())
                .addHeader("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.TimecodeOverlay")
                .addCheckBoxes(new JCheckBox[]{okBox})
                .addRow("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.OverlaySize", overlaySize)
                .addRow("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.Position", overlayPosition)
                .addRow("TranscodingDialog.VideoSettings.Effects.BurnInTimecode.Labels.BoxOpacity", backgroundOpacityCombo)
                .endSection()
                .build();
        return overlayPanel;
    }

    /**
     * Builds the LUT tab with one selection button for camera LUTs and one for creative LUTs.
     */
    private JPanel createLutPanel() {
        JPanel lutPanel = new JPanel();
        FormBuilder.start()
                .style(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .setGrowable(true)
                .into(lutPanel)
                .withFactory(Resources.getFactory())
                .addRow("Luts.CameraLut", createLutButton(LutCategory.CAMERA_LUTS))
                .addRow("Luts.CreativeLut", createLutButton(LutCategory.CREATIVE_LUTS))
                .build();

        return lutPanel;
    }

    /**
     * Any category other than CAMERA_LUTS edits the creativeLut attribute.
     */
    private JButton createLutButton(final LutCategory category) {
        final PresetAttribute selectedLut = category == LutCategory.CAMERA_LUTS ? encoding.cameraLut() : encoding.creativeLut();
        // The selectable factory needs the button, which exists only after createSelectMenu
        // returns, so the holder is filled afterwards.
        final Holder<JButton> holder = new Holder<>();

        // Each selectable resolves its catalog item using the category of this button; special
        // options resolve to null.
        BiFunction<LutCategory, LutOption, LutSelectable> lutSelectableFactory = (lutCategory, lutOption) -> new LutItemSelectable(this,
                lutCategory, findLutFor(category, lutOption).orElse((LutItem) null), lutOption, selectedLut, holder);

        // Takes the component of the first element of the pair that createSelectMenu returns and
        // uses it as the button.
        final JButton jButton = (JButton) lutMenuFactory.createSelectMenu(category, this::findLutFor, lutSelectableFactory).first.getComponent();
        holder.setValue(jButton);
        // Sets the initial button text from the stored LUT option.
        updateLutButton(jButton, category, (LutOption) selectedLut.getValue());
        return jButton;
    }

    /**
     * Looks up a LUT in the catalog by option id; null and the none, automatic, embedded and
     * metadata options have no catalog entry and give an empty result.
     */
    private Optional<LutItem> findLutFor(LutCategory category, LutOption lut) {
        if (lut == null || lut.isNone() || lut.isAutomatic() || lut.isEmbedded() || lut.isMetadata()) {
            return Optional.empty();
        }
        return lutCatalog.findLutByName(category, lut.getId());
    }

    /**
     * Sets the button text for an option; null is treated as none.
     */
    void updateLutButton(JButton button, LutCategory category, LutOption item) {
        if (item == null) {
            item = LutOption.none();
        }
        if (item.isNone()) {
            button.setText(Resources.getText("Luts.Options.None"));
        }
        else if (item.isAutomatic()) {
            button.setText(Resources.getText("Luts.Options.Automatic"));
        }
        else if (item.isMetadata()) {
            button.setText(Resources.getText("Luts.Options.Metadata"));
        }
        else  {
            // Embedded options and ids missing from the catalog produce no result, so the button
            // keeps its current text.
            findLutFor(category, item).ifPresent(it -> button.setText(it.getTitle()));
        }
    }

    /**
     * The filter tab is a VideoFilterPanel that receives this dialog.
     */
    private JPanel createFiltersPanel() {
        return new VideoFilterPanel(this);
    }

    /**
     * Called after every change. updateUI makes the combos rebuild their renderers, so labels that
     * depend on the current preset, such as the source-derived size and aspect, are recomputed.
     */
    void refreshSettings(Object sender) {
        // Both combos are null until buildContent creates them, and the filter, overlay and LUT
        // panels are built before that.
        if (aspectRatioDropDown != null) {
            aspectRatioDropDown.updateUI();
        }
        if (sizeCombo != null) {
            sizeCombo.updateUI();
        }
        // The sender is passed to the binding first, so the label then shows its updated value.
        summary.setValue(sender);
        updateSummary();
    }

    /**
     * bitrateLabel exists only once a bitrate-based quality panel has been built.
     */
    private void updateSummary() {
        if (bitrateLabel != null) {
            bitrateLabel.setText(summary.getValue());
        }
    }

    /**
     * Creates the four tabs, then fills the encoding tab top to bottom. Each combo gets its
     * initial selection before its listener is attached, so setting up does not write back into
     * the preset.
     */
    @Override
    protected void buildContent(Container container) {
        // Tab indices 0 to 3 are used in the setEnabledAt calls below.
        final JTabbedPane tabbedPane = new JTabbedPane();
        final JPanel videoSettingsPanel = new JPanel();
        tabbedPane.insertTab(Resources.getText("TranscodingDialog.VideoSettings.Tabs.Encoding"), null, videoSettingsPanel, null, 0);

        JPanel filtersPanel = createFiltersPanel();
        tabbedPane.insertTab(Resources.getText("TranscodingDialog.VideoSettings.Tabs.Filters"), null, filtersPanel, null, 1);
        // The filter, overlay and LUT tabs are enabled only while the codec toggle is off.
        tabbedPane.setEnabledAt(1, !codec.getEnabled());

        JPanel overlayPanel = createOverlayPanel();
        tabbedPane.insertTab(Resources.getText("TranscodingDialog.VideoSettings.Tabs.Overlays"), null, overlayPanel, null, 2);
        tabbedPane.setEnabledAt(2, !codec.getEnabled());

        JPanel lutPanel = createLutPanel();
        tabbedPane.insertTab(Resources.getText("Luts"), null, lutPanel, null, 3);
        tabbedPane.setEnabledAt(3, !codec.getEnabled());

        container.setLayout(new BorderLayout());
        container.add(tabbedPane, BorderLayout.CENTER);

        videoSettingsPanel.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(11)));

        // Labels span three columns and are right-aligned; newlineLabelCC also starts a new row.
        final CC labelCC = UI.rightAlignedLabelConstraints().span(3);
        final CC newlineLabelCC = UI.rightAlignedLabelConstraints().newline().span(3);
        final CC fieldCC = new CC().span(4).growX();
        final CC fieldSplit2CC = new CC().span().split();
        final CC newlineSkip3CC = new CC().newline().skip(3).span();
        final CC spinnerCC = new CC().minWidth(String.valueOf(LayoutConstants.totalSize(1)));
        // Read once: the scan type choices and the initial visibility of the quality controls
        // depend on the encoder stored when the dialog opens.
        final VideoEncoder currentEncoder = encoding.videoEncoder().getValue();

        // encoder
        videoSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.Codec")), labelCC);
        // Read-only branch: a disabled one-item combo shows the source codec name, or the
        // like-source text when no source codec is known.
        if (codec.getEnabled()) {
            String displayName = sourceInfo.getSourceVideoCodec() != null ? sourceInfo.getSourceVideoCodec().getName() : Resources.getText("ProcessingOption.LikeSource");
            final JComboBox<String> encoderDropDown = new JComboBox<String>(new SelectableListModel<String>(new String[]{displayName}));
            encoderDropDown.setEnabled(false);
            videoSettingsPanel.add(encoderDropDown, fieldCC);
        }
        else {
            // Editable branch offering every video encoder from the transcoder.
            final List<VideoEncoder> encoders = codecs.getVideoEncoders();
            final JComboBox<VideoEncoder> encoderDropDown = new JComboBox<VideoEncoder>(new SelectableListModel<VideoEncoder>(encoders));
            ComboBoxSupport.setDefaultPlaceholder(encoderDropDown);
            ComboBoxSupport.setLabelFunction(encoderDropDown, TranscodingDialog.sourceName);
            // Off under stream copy or a locked attribute; when an encoder is already stored, the
            // line in the else branch sets the enabled state from editability alone.
            encoderDropDown.setEnabled(!encoding.streamCopy().getValue() && encoding.videoEncoder().isEditable());
            // No stored encoder leaves the combo without a selection, so the placeholder shows.
            if (encoding.videoEncoder().getValue() == null) {
                encoderDropDown.setSelectedIndex(-1);
            }
            else {
                encoderDropDown.setSelectedItem(encoding.videoEncoder().getValue());
                encoderDropDown.setEnabled(encoding.videoEncoder().isEditable());
            }

            // Handles an encoder change, checking it against the chosen container's supported
            // codecs.
            encoderDropDown.addItemListener(event -> {
                // The DESELECTED event arrives first and records the outgoing encoder, so a
                // refused switch can be undone.
                if (event.getStateChange() == ItemEvent.DESELECTED) {
                    previousEncoder = (VideoEncoder) event.getItem();
                    return;
                }
                VideoEncoder newEncoder = (VideoEncoder) encoderDropDown.getSelectedItem();
                MediaOption selectedContainer = encoding.codecDescriptor().getValue();
                // Accepted without asking when no container is chosen, the container has no option
                // list, or its list contains the new encoder's codec.
                if (selectedContainer == null || selectedContainer.getOptions() == null || selectedContainer.getOptions().contains(newEncoder.getCodec())) {
                    LOG.debug("selected encoder {}", newEncoder);
                    encoding.videoEncoder().setValue(newEncoder);
                    // Quality controls are hidden for stream copy and for lossless codecs. When
                    // they are shown, quality-based mode is selected and the quality panel is
                    // rebuilt for it, even when that mode was already selected.
                    boolean enabled = !encoding.streamCopy().getValue() && newEncoder != null && !newEncoder.getCodec().isLossless();
                    ComponentUtils.setVisibleAll(enabled, qualityComponents);
                    if (enabled) {
                        selectQualityBased();
                    }
                    else {
                        updateQualityControl(null);
                    }
                    updateProfileEnabled();
                    refreshSettings(encoderDropDown);
                    return;
                }

                // Otherwise a warning is shown. DEFAULT_OPTION gives a single OK button: 0 means
                // OK and the switch is accepted, while closing the window returns -1 and the
                // selection is rolled back.
                if (JOptionPane.showConfirmDialog(
                        this,
                        String.format(
                                Resources.getText("TranscodingDialog.Settings.Warnings.VideoCodecNotSupported"),
                                newEncoder.getCodec().getName(),
                                selectedContainer.getType().getName()
                        ),
                        Resources.getText("TranscodingDialog.Settings.Warnings.FormatIncompatibility"),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE
                ) == 0) {
                    // Same steps as the accepted path: store, show or hide the quality controls,
                    // refresh profile visibility and summary.
                    LOG.debug("selected encoder {}", newEncoder);
                    encoding.videoEncoder().setValue(newEncoder);
                    boolean enabled = !encoding.streamCopy().getValue() && newEncoder != null && !newEncoder.getCodec().isLossless();
                    ComponentUtils.setVisibleAll(enabled, qualityComponents);
                    if (enabled) {
                        selectQualityBased();
                    }
                    else {
                        updateQualityControl(null);
                    }
                    updateProfileEnabled();
                    refreshSettings(encoderDropDown);
                    return;
                }

                // reset selection but defer it because we are still in itemStateChanged()
                SwingUtilities.invokeLater(() -> {
                    if (previousEncoder != null) {
                        encoderDropDown.setSelectedItem(previousEncoder);
                    } else {
                        encoderDropDown.setSelectedIndex(-1);
                    }
                });
            });

            videoSettingsPanel.add(encoderDropDown, fieldCC);
        }

        // profile
        final JLabel labelProfile = new JLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.Profile"));
        videoSettingsPanel.add(labelProfile, fieldSplit2CC);
        // The leading null entry stands for Automatic; the other entries are the three H.264
        // profiles.
        profileCombo = new JComboBox<NamedBase>(new NamedBase[] {
                null,
                H264Profile.baseline,
                H264Profile.main,
                H264Profile.high
        });
        ComboBoxSupport.setDefaultPlaceholder(profileCombo);
        // Renders the null entry as the localized "Automatic" text and every other profile by its
        // name.
        ComboBoxSupport.setLabelFunction(profileCombo, profile -> profile == null ? Resources.getText("Automatic") : profile.getName());
        profileCombo.setSelectedItem(encoding.profile().getValue());
        // Selecting the null entry fires only a DESELECTED event in JComboBox, so it is not stored
        // here; onOk writes the combo selection for H.264 encoders.
        profileCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                NamedBase profile = (NamedBase) event.getItem();
                encoding.profile().setValue(profile);
                refreshSettings(profileCombo);
            }
        });
        videoSettingsPanel.add(profileCombo);
        // Label and combo are shown or hidden together by updateProfileEnabled.
        profileComponents = new JComponent[]{ labelProfile, profileCombo };

        // frame rate
        videoSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.FrameRate")), newlineLabelCC);

        // The fixed rates sit between LIKE_SOURCE and CUSTOM.
        frameRateDropDown = new JComboBox<>(new SelectableListModel<>(new FrameRateOption[]{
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
        // LIKE_SOURCE shows the source rate in parentheses when known, CUSTOM shows only its text,
        // and fixed options show the number they resolve to without a source.
        ComboBoxSupport.setLabelFunction(frameRateDropDown, option -> {
            if (option == null) {
                return null;
            }
            String label = null;
            if (option == FrameRateOption.LIKE_SOURCE) {
                label = Resources.getText("FrameRateOption_" + option);
                if (sourceInfo.getSourceFrameRate() != null) {
                    label += " (" + MediaFormats.formatNumber(sourceInfo.getSourceFrameRate()) + ")";
                }
            } else if (option == FrameRateOption.CUSTOM) {
                label = Resources.getText("FrameRateOption_" + option);
            } else {
                label = MediaFormats.formatNumber(option.resolve(null));
            }

            return label;
        });

        videoSettingsPanel.add(frameRateDropDown, fieldCC);

        // Entry for a custom frame rate, shown only while CUSTOM is selected.
        frameRateField = new FloatTextField(5, 0.1f, 2000f);
        frameRateField.setHorizontalAlignment(SwingConstants.RIGHT);
        videoSettingsPanel.add(frameRateField, "wmin p");

        // Starts with an empty model; refreshFrameRateHandling fills it with the modes allowed for
        // the current source and preset.
        frameRateChangeHandling = new JComboBox<>(new SelectableListModel<>());
        ComboBoxSupport.setLabelFunction(frameRateChangeHandling, handling -> handling == null ? null : Resources.getText("TranscodingDialog.VideoSettings.Encoding.FrameRateChangeHandlingOption." + handling));
        videoSettingsPanel.add(frameRateChangeHandling, "span 3, growx");

        // This label and its combo are visible only when the CONFORM handling mode is in effect.
        audioSpeedChangeMode = UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.AudioSpeedChangeHandlingOption"));
        videoSettingsPanel.add(audioSpeedChangeMode, newlineLabelCC);

        // The initial selection is set before the listener is attached, so opening the dialog does
        // not rewrite the stored mode.
        audioSpeedChangeModeCombo = new JComboBox<>(new SelectableListModel<>(SpeedChangeMode.values()));
        ComboBoxSupport.setLabelFunction(audioSpeedChangeModeCombo, mode -> mode == null ? null : Resources.getText("AudioSpeedChangeHandlingOption." + mode.name()));
        videoSettingsPanel.add(audioSpeedChangeModeCombo, fieldCC);
        audioSpeedChangeModeCombo.setSelectedItem(encoding.audioSpeedChange().getValue());
        audioSpeedChangeModeCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                encoding.audioSpeedChange().setValue((SpeedChangeMode) event.getItem());
                refreshSettings(audioSpeedChangeModeCombo);
            }
        });

        // Must run after the handling combo and both audio speed components exist, since it sets
        // all three, and before the listener below is attached.
        refreshFrameRateHandling();
        // Stores the chosen frame conversion mode and applies the audio side effects of CONFORM.
        frameRateChangeHandling.addItemListener(event -> {
            if (event.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            FrameConversionMode handling = (FrameConversionMode) frameRateChangeHandling.getSelectedItem();
            encoding.frameRateHandling().setValue(handling);
            // CONFORM is the only mode that shows the audio speed row.
            boolean showAudioSpeedWarning = (handling == FrameConversionMode.CONFORM);
            LOG.debug("Setting frameRateChangeHandling to {}", handling);

            if (showAudioSpeedWarning) {
                // Outside the PIPELINE engine, CONFORM sets the speed change mode to CHANGE_SPEED.
                if (encoding.encoderEngine().getValue() != EncoderEngine.PIPELINE) {
                    encoding.speedChangeMode().setValue(SpeedChangeMode.CHANGE_SPEED);
                }
                else {
                    // With the PIPELINE engine, the work is done only while pipelineFlag is set;
                    // the flag is cleared and an audio encoder override is chosen once.
                    if (encoding.pipelineFlag().getValue()) {
                        StreamCodec sourceCodec = sourceInfo.getSourceAudioCodec();
                        encoding.pipelineFlag().setValue(false);
                        AudioStream audioEncoder = null;
                        MediaOption muxer = encoding.codecDescriptor().getValue();
                        // The container's flags list the audio codecs it allows; with no container
                        // there is no list and no override is chosen.
                        List<AudioCodec> allowedCodecs = muxer != null ? muxer.getFlags() : null;
                        // First choice: the audio encoder whose codec equals the source audio
                        // codec, if the registry knows that codec and the container allows it.
                        if (sourceCodec != null && CodecRegistry.findAudioCodec(sourceCodec) != null && allowedCodecs != null && allowedCodecs.contains(sourceCodec)) {
                            audioEncoder = codecs.getAudioEncoders().stream()
                                    .filter(encoder -> encoder.getCodec().equals(sourceCodec))
                                    .findFirst().orElseGet(() -> null);
                        }
                        // Fallback: the first candidate in list order whose codec the container
                        // allows.
                        if (audioEncoder == null && allowedCodecs != null) {
                            for (AudioStream candidate : Lists.newArrayList(new AudioStream[]{CodecRegistry.aacAudioCodec, CodecRegistry.ac3AudioCodec, CodecRegistry.aacAudioCodec, CodecRegistry.ac3AudioCodec})) {
                                AudioStream candidateEncoder = candidate;
                                if (allowedCodecs.contains(candidateEncoder.getCodec())) {
                                    audioEncoder = candidateEncoder;
                                    break;
                                }
                            }
                        }
                        // When neither step finds an encoder, the existing override is left
                        // unchanged.
                        if (audioEncoder != null) {
                            encoding.encoderOverride().setValue(audioEncoder);
                        }
                        refreshSettings(frameRateChangeHandling);
                    }
                }
            }

            // The window is repacked only when the audio speed row actually changes visibility.
            if (audioSpeedChangeMode.isVisible() != showAudioSpeedWarning) {
                ComponentUtils.setVisibleAll(showAudioSpeedWarning, audioSpeedChangeMode, audioSpeedChangeModeCombo);
                videoSettingsPanel.invalidate();
                UI.packWindow(videoSettingsPanel);
            }

            // Runs for every selected mode, including after the pipeline branch has already
            // refreshed once.
            refreshSettings(frameRateChangeHandling);
        });

        // The focus listener gets this dialog for handling the custom frame rate field.
        frameRateField.addFocusListener(new FrameRateFocusListener(this));

        // Restores the stored option before the listener is attached; for CUSTOM the field shows
        // the stored custom rate.
        final FrameRateOption frameRate = encoding.frameRateOption().getValue();
        if (frameRate != null) {
            frameRateDropDown.setSelectedItem(encoding.frameRateOption().getValue());
            if (frameRate == FrameRateOption.CUSTOM) {
                frameRateField.setValue(Float.valueOf(encoding.frameRateOption().resolve(null).floatValue()));
            }
        }

        // Stores the chosen frame rate option, shows the custom field only for CUSTOM and
        // recomputes the allowed conversion modes.
        frameRateDropDown.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                final FrameRateOption selectedOption = (FrameRateOption) frameRateDropDown.getSelectedItem();
                LOG.debug("Selected frame rate option {}", selectedOption);
                encoding.frameRateOption().setValue(selectedOption);

                if (selectedOption == FrameRateOption.CUSTOM) {
                    // Choosing CUSTOM resets the custom rate to the source rate, or
                    // FrameRate.DEFAULT when the source rate is unknown, discarding an earlier
                    // custom value.
                    applyCustomFrameRate();
                }

                // The field is focused so the user can type the rate straight away, and the parent
                // is validated so the layout makes room for it.
                frameRateField.setVisible(FrameRateOption.CUSTOM.equals(selectedOption));
                if (selectedOption == FrameRateOption.CUSTOM) {
                    frameRateField.requestFocusInWindow();
                }
                frameRateField.getParent().validate();

                // The allowed conversion modes are recomputed because they are derived from the
                // preset, which now holds the new frame rate.
                refreshFrameRateHandling();
                refreshSettings(frameRateDropDown);
            }
        });
        // Lock and visibility follow the stored attribute and option.
        frameRateDropDown.setEnabled(encoding.frameRateOption().isEditable());
        frameRateField.setVisible(frameRate == FrameRateOption.CUSTOM);

        // size
        videoSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.Size")), newlineLabelCC);

        // Output size choices; the label function below is evaluated each time the combo renders.
        sizeCombo = new JComboBox<>(new SelectableListModel<>(ResolutionOption.values()));
        ComboBoxSupport.setDefaultPlaceholder(sizeCombo);

        ComboBoxSupport.setLabelFunction(sizeCombo, option -> {
            if (option == null) {
                return null;
            }
            String label = null;
            // The 25 and 50 percent options are wrapped in the SizeOption_SCALED text pattern.
            if (Sets.newHashSet(ResolutionOption.SCALED_25_PERCENT, ResolutionOption.SCALED_50_PERCENT).contains(option)) {
                label = Resources.formatText("SizeOption_SCALED", new Object[]{Resources.getText("SizeOption_" + option)});
            } else {
                label = Resources.getText("SizeOption_" + option);
            }
            // For source-relative options, the size the source would produce is computed and
            // resolved with the option.
            if (Sets.newHashSet(ResolutionOption.LIKE_SOURCE, ResolutionOption.SCALED_25_PERCENT, ResolutionOption.SCALED_50_PERCENT).contains(option)) {
                final Resolution sourceSize = sourceInfo.getSourceResolution();
                // A display resolution or clean aperture is used only when the analysis found
                // exactly one; otherwise null is passed.
                final Resolution sourcePAR = sourceInfo.getDisplayResolutions().size() == 1 ? sourceInfo.getDisplayResolutions().iterator().next() : null;
                final CleanAperture sourceClapAtom =
                        (sourceInfo.getCleanApertures().size() == 1 ? sourceInfo.getCleanApertures().iterator().next() : null);
                // Works on a copy with LIKE_SOURCE resolution, so the other settings still apply
                // and the live preset is not changed while rendering.
                final Preset newEncoding = encoding.copy();
                newEncoding.resolutionOption().setValue(ResolutionOption.LIKE_SOURCE);
                // When no size can be computed the label stays without parentheses; fixed options
                // other than CUSTOM show their own resolved size.
                Resolution result = OutputResolver.outputFrameSize(sourceSize, sourcePAR, sourceClapAtom, newEncoding);
                if (result != null) {
                    label += " (" + option.resolve(result) + ")";
                }
            } else if (option != ResolutionOption.CUSTOM) {
                label += " (" + option.resolve(null) + ")";
            }
            return label;
        });
        videoSettingsPanel.add(sizeCombo, fieldCC);

        // The custom size editor starts at the stored option resolved against the source
        // resolution.
        resolutionPanel = new ResolutionPanel(encoding.resolutionOption().resolve(sourceInfo.getSourceResolution()));
        ResolutionOption resolutionOption = encoding.resolutionOption().getValue();
        sizeCombo.setSelectedItem(resolutionOption);
        sizeCombo.setEnabled(!codec.getEnabled() && encoding.resolutionOption().isEditable());
        // Stores the chosen size option and keeps the custom size editor in step with it.
        sizeCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                final ResolutionOption selectedOption = (ResolutionOption) sizeCombo.getSelectedItem();
                // Runs before storing, so for CUSTOM the editor already holds the source
                // resolution, and that size is then stored as the custom resolution.
                updateSizeControls(selectedOption);
                encoding.resolutionOption().setValue(selectedOption);
                if (selectedOption == ResolutionOption.CUSTOM) {
                    encoding.resolutionOption().setResolution(resolutionPanel.getSize());
                }
                refreshSettings(sizeCombo);
            }
        });
        resolutionPanel.setSize(encoding.resolutionOption().resolve(sourceInfo.getSourceResolution()));
        // Every value change in the editor is stored as the custom resolution.
        resolutionPanel.addPropertyChangeListener("value", event -> {
            encoding.resolutionOption().setResolution(resolutionPanel.getSize());
            refreshSettings(resolutionPanel);
        });
        resolutionPanelComponent = resolutionPanel.getComponent();
        ResolutionAttribute resolution = encoding.resolutionOption();
        // The editor is visible only for CUSTOM, and then shows the stored custom size.
        resolutionPanelComponent.setVisible(ResolutionOption.CUSTOM.equals(resolution.getValue()));
        if (ResolutionOption.CUSTOM.equals(resolution.getValue())) {
            resolutionPanel.setSize(resolution.resolve(null));
        }
        videoSettingsPanel.add(resolutionPanelComponent, fieldSplit2CC);

        // aspect ratio
        videoSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.DisplayAspectRatio")), newlineLabelCC);

        // Display aspect ratio options, disabled under the codec toggle or a locked attribute.
        aspectRatioDropDown = new JComboBox<>(new SelectableListModel<>(AspectRatioOption.values()));
        aspectRatioDropDown.setEnabled(!codec.getEnabled() && encoding.aspectRatio().isEditable());
        videoSettingsPanel.add(aspectRatioDropDown, fieldCC);

        // Labels are recomputed on each render, so they follow rotation and size changes after
        // refreshSettings.
        ComboBoxSupport.setLabelFunction(aspectRatioDropDown, option -> {
            if (option == null) {
                return null;
            }
            String label = Resources.getText("AspectRatioOption_" + option);
            if (option == AspectRatioOption.LIKE_SOURCE && sourceInfo.getSourceDisplayAspectRatio() != null) {
                Rotation rotation = encoding.rotation().getValue();
                // For 90 or 270 degree rotation the source ratio is shown inverted, because the
                // frame is turned on its side.
                boolean toggleAspect = (rotation.equals(Rotation.ROTATE_90) || rotation.equals(Rotation.ROTATE_270));
                AspectRatio aspectRatio = sourceInfo.getSourceDisplayAspectRatio();
                if (toggleAspect) {
                    aspectRatio = AspectRatio.fromRatio(aspectRatio.invert());
                }
                label += " (" + aspectRatio + ")";
            } else if (option == AspectRatioOption.PHYSICAL && sourceInfo.getSourceResolution() != null) {
                label += " (" + encoding.resolutionOption().resolve(sourceInfo.getSourceResolution()).getAspectRatio() + ")";
            }

            return label;
        });

        // Width and height of a custom ratio; together with the colon they are visible only for
        // CUSTOM.
        widthSpinner = new IntTextField(4, 1, 9999);
        videoSettingsPanel.add(widthSpinner, CcCopier.copyConstraints(spinnerCC).split().span());

        JLabel lblColon = new JLabel(":");
        videoSettingsPanel.add(lblColon);

        heightSpinner = new IntTextField(4, 1, 9999);
        videoSettingsPanel.add(heightSpinner, spinnerCC);
        // Only the height field gets a focus listener, which receives this dialog.
        heightSpinner.addFocusListener(new HeightFocusListener(this));

        JComponent[] spinners = new JComponent[] {widthSpinner, lblColon, heightSpinner};
        // Hidden unless CUSTOM is stored; a null stored option leaves the combo without a
        // selection.
        ComponentUtils.setVisibleAll(encoding.aspectRatio().getValue() == AspectRatioOption.CUSTOM, spinners);
        if (encoding.aspectRatio().getValue() != null) {
            aspectRatioDropDown.setSelectedItem(encoding.aspectRatio().getValue());
            ComponentUtils.setVisibleAll(AspectRatioOption.CUSTOM == encoding.aspectRatio().getValue(), spinners);
        }

        // The fields show the stored option resolved against the source ratio, e.g. a 16:9 result
        // puts 16 and 9 into the width and height fields.
        AspectRatio targetAspectRatio = encoding.aspectRatio().resolve(sourceInfo.getSourceDisplayAspectRatio());
        if (targetAspectRatio != null) {
            widthSpinner.setValue(targetAspectRatio.getNumerator());
            heightSpinner.setValue(targetAspectRatio.getDenominator());
        }

        // Stores the chosen aspect ratio option and fills the width and height fields from it.
        aspectRatioDropDown.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                AspectRatioOption aspectRatio = (AspectRatioOption) aspectRatioDropDown.getSelectedItem();
                ComponentUtils.setVisibleAll(AspectRatioOption.CUSTOM == aspectRatio, spinners);
                // The fields are filled from the option resolved against the source ratio, or
                // cleared when it resolves to nothing.
                AspectRatio sourceAspectRatio = aspectRatio.resolve(sourceInfo.getSourceDisplayAspectRatio());
                if (sourceAspectRatio != null) {
                    widthSpinner.setValue(sourceAspectRatio.getNumerator());
                    heightSpinner.setValue(sourceAspectRatio.getDenominator());
                }
                else {
                    widthSpinner.setValue(null);
                    heightSpinner.setValue(null);
                }
                encoding.aspectRatio().setValue(aspectRatio);
                refreshSettings(aspectRatioDropDown);
            }
        });

        // rotation
        videoSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.Rotation")), newlineLabelCC);

        // Rotation choices, disabled under the codec toggle or a locked attribute.
        final JComboBox<Rotation> rotationDropdown = new JComboBox<>(new SelectableListModel<>(Rotation.values()));
        ComboBoxSupport.setLabelFunction(rotationDropdown, option -> option == null ? null : Resources.getText("RotationPolicy_" + option));
        rotationDropdown.setEnabled(!codec.getEnabled() && encoding.rotation().isEditable());
        videoSettingsPanel.add(rotationDropdown, fieldCC);
        rotationDropdown.setSelectedItem(encoding.rotation().getValue());
        rotationDropdown.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                Rotation rotation = (Rotation) rotationDropdown.getSelectedItem();
                encoding.rotation().setValue(rotation);
                LOG.debug("setting rotation policy to {}", rotation);
                refreshSettings(rotationDropdown);
                // The size and aspect labels depend on rotation, so both combos are repainted.
                sizeCombo.repaint();
                aspectRatioDropDown.repaint();
            }
        });

        // field type
        videoSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.FieldType")), newlineLabelCC);

        // Read-only branch: shows progressive or interlaced only when the source is uniformly one
        // of them, otherwise the like-source text.
        if (codec.getEnabled()) {
            String scanTypeDisplayName =
                    sourceInfo.getScanTypeMix() == ScanTypeMix.ALL_PROGRESSIVE ? Resources.getText("ScanType_PROGRESSIVE") :
                            (sourceInfo.getScanTypeMix() == ScanTypeMix.ALL_INTERLACED ? Resources.getText("ScanType_INTERLACED")
                                    : Resources.getText("ProcessingOption.LikeSource"));
            videoSettingsPanel.add(new JLabel(scanTypeDisplayName), fieldCC);
        }
        else {
            // Interlaced options are offered only when the encoder stored at build time is
            // intra-only; other encoders offer progressive alone.
            final JComboBox<ScanTypeOption> scanTypeSelect =
                    new JComboBox<>(new SelectableListModel<>(currentEncoder != null && currentEncoder.isIntraOnly()
                            ? new ScanTypeOption[]{ ScanTypeOption.PROGRESSIVE, ScanTypeOption.INTERLACED_TOP_FIELD_FIRST, ScanTypeOption.INTERLACED_BOTTOM_FIELD_FIRST }
                            : new ScanTypeOption[] { ScanTypeOption.PROGRESSIVE }
                    ));
            // The stored scan type is restored before the listener is attached.
            scanTypeSelect.setSelectedItem(encoding.scanType().getValue());
            scanTypeSelect.setEnabled(encoding.scanType().isEditable());
            ComboBoxSupport.setLabelFunction(scanTypeSelect, scanType -> scanType == null ? null : Resources.getText("ScanTypeOption_" + scanType));
            videoSettingsPanel.add(scanTypeSelect, fieldCC);
            scanTypeSelect.addItemListener(event -> {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    ScanTypeOption scanType = (ScanTypeOption) scanTypeSelect.getSelectedItem();
                    encoding.scanType().setValue(scanType);
                    LOG.debug("setting scan type to {}", scanType);
                    refreshSettings(scanTypeSelect);
                    // The allowed frame conversion modes are computed from the preset, so they are
                    // refreshed after the scan type changes.
                    refreshFrameRateHandling();
                }
            });
        }

        // quality control
        final JLabel qualityControlLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.QualityControl"));
        final VideoQualityMode qualityControl = encoding.qualityControl().getValue();
        videoSettingsPanel.add(qualityControlLabel, newlineLabelCC);
        // Quality mode choices; the matching controls are built into qualityPanel by
        // updateQualityControl.
        qualityControlDropDown = new JComboBox<>(new SelectableListModel<>(VideoQualityMode.values()));
        qualityControlDropDown.setEnabled(encoding.qualityControl().isEditable());
        videoSettingsPanel.add(qualityControlDropDown, fieldCC);
        qualityPanel = new JPanel();
        // Holds the slider or bitrate spinner and is emptied and rebuilt for each mode change.
        qualityPanel.setLayout(new MigLayout(LayoutConstants.noInsetsLayout().hideMode(0), LayoutConstants.createRowsSpec(8)));
        videoSettingsPanel.add(qualityPanel, newlineSkip3CC);

        qualityComponents = new JComponent[] { qualityControlLabel, qualityControlDropDown, qualityPanel };
        // Shown only for an encoder that is set, not lossless and not the ProRes encoder, with
        // stream copy off and a mode stored. In addition, either the mode or the value that mode
        // uses must be editable.
        ComponentUtils.setVisibleAll(
                qualityControl != null
                && !encoding.streamCopy().getValue()
                && currentEncoder != null
                && !currentEncoder.getCodec().isLossless()
                && !currentEncoder.equals(CodecRegistry.proresVideoCodec)
                && ((encoding.qualityControl().isEditable()) ||
                    (encoding.bitRate().isEditable() && encoding.qualityControl().getValue().equals(VideoQualityMode.BITRATE_BASED)) ||
                    (encoding.quality().isEditable() && encoding.qualityControl().getValue().equals(VideoQualityMode.QUALITY_BASED)))
                , qualityComponents
        );
        // Builds the panel for the stored mode before the listener is attached.
        if (qualityControl != null) {
            qualityControlDropDown.setSelectedItem(qualityControl);
            updateQualityControl(qualityControl);
        }
        // Stores the new mode and rebuilds the panel for it.
        qualityControlDropDown.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                VideoQualityMode mode = (VideoQualityMode) qualityControlDropDown.getSelectedItem();
                encoding.qualityControl().setValue(mode);
                updateQualityControl(mode);
                refreshSettings(this);
            }
        });

        // Profile visibility depends on the encoder, so it is set once the encoder combo is done.
        updateProfileEnabled();
    }

    /**
     * The profile row is shown only for H.264 encoders, and never when codec.getEnabled()
     * is true.
     */
    private void updateProfileEnabled() {
        // Reads the encoder from the preset, so it follows changes made through the encoder combo.
        final VideoEncoder encoder = encoding.videoEncoder().getValue();
        ComponentUtils.setVisibleAll(!codec.getEnabled() && encoder != null && Codec2.H264.equals(encoder.getCodec()), profileComponents);
    }

    /**
     * Seeds the custom frame rate with the source rate, or FrameRate.DEFAULT when unknown, and
     * shows it in the field.
     */
    final void applyCustomFrameRate() {
        FrameRate newFrameRate = sourceInfo.getSourceFrameRate() != null ? sourceInfo.getSourceFrameRate() : FrameRate.DEFAULT;
        encoding.frameRateOption().setCustomFrameRate(newFrameRate);
        frameRateField.setValue(newFrameRate.floatValue());
    }

    /**
     * Replaces the conversion mode list with the modes allowed for the current source and preset,
     * and picks a selection.
     */
    private void refreshFrameRateHandling() {
        // The allowed list depends on the frame rate and scan type stored in the preset.
        List<FrameConversionMode> modes = OutputResolver.allowedModes(sourceInfo, encoding);
        frameRateChangeHandling.setModel(new SelectableListModel<>(modes));
        // With LIKE_SOURCE no conversion is needed, so the combo is hidden and AUTOMATIC is
        // wanted.
        boolean visible = encoding.frameRateOption().getValue() != FrameRateOption.LIKE_SOURCE;
        FrameConversionMode selectedOption;
        // Otherwise the stored mode is kept when still allowed, else AUTOMATIC is wanted; e.g.
        // stored CONFORM with allowed [AUTOMATIC, CONFORM] keeps CONFORM.
        if (visible) {
            FrameConversionMode frameRate = encoding.frameRateHandling().getValue();
            if (modes.contains(frameRate)) {
                selectedOption = frameRate;
            }
            else {
                selectedOption = FrameConversionMode.AUTOMATIC;
            }
        }
        else {
            selectedOption = FrameConversionMode.AUTOMATIC;
        }
        frameRateChangeHandling.setVisible(visible);
        // Once the listener is attached, this selection can go through it and store the mode. If
        // the wanted mode is not allowed, a single allowed mode is selected; with several and no
        // match, nothing is selected.
        if (modes.contains(selectedOption)) {
            LOG.debug("Setting frameRateChangeHandling selected item to {}", selectedOption);
            frameRateChangeHandling.setSelectedItem(selectedOption);
        } else if (modes.size() == 1) {
            frameRateChangeHandling.setSelectedIndex(0);
        }

        // The audio speed row follows the wanted mode, shown only for a visible combo with
        // CONFORM.
        ComponentUtils.setVisibleAll(visible && selectedOption.equals(FrameConversionMode.CONFORM), audioSpeedChangeMode, audioSpeedChangeModeCombo);
    }

    /**
     * Validates before closing and returns early, leaving the dialog open, on each failed check.
     */
    @Override
    protected void onOk() {
        // commit a value that may still be in edit
        bitrateField.onFocusLost();
        // Bitrate-based mode requires a bitrate. Returning before super.onOk keeps the dialog
        // open.
        if (encoding.qualityControl().getValue() == VideoQualityMode.BITRATE_BASED && encoding.bitRate().getValue() == null) {
            JOptionPane.showMessageDialog(
                    this,
                    Resources.getText("TranscodingDialog.VideoSettings.Encoding.QualityControl.Warnings.BitRateRequired"),
                    Resources.getText("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                    JOptionPane.ERROR_MESSAGE
            );
            bitrateField.requestFocusInWindow();
            return;
        }

        // Overlay checks apply only when the overlay checkbox exists and is checked; the offset
        // fields are committed first, as the bitrate field is.
        if (overlayOkBox != null && overlayOkBox.isSelected()) {
            overlayOffsetXSpinner.onFocusLost();
            overlayOffsetYSpinner.onFocusLost();
            if (Strings.isNullOrEmpty(overlayFileNameField.getText())) {
                JOptionPane.showMessageDialog(
                        this,
                        Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.NoFileSelected"),
                        Resources.getText("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE
                );
                overlayFileNameField.requestFocusInWindow();
                return;
            }
            if (Strings.isNullOrEmpty(overlayFileNameField.getText())) {
                JOptionPane.showMessageDialog(
                        this,
                        Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.NoFileSelected"),
                        Resources.getText("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE
                );
                overlayFileNameField.requestFocusInWindow();
                return;
            }

            // A file name alone is not enough; the preset must also hold overlay settings.
            OverlaySettings overlaySettings = encoding.overlaySettings().getValue();
            if (overlaySettings == null) {
                JOptionPane.showMessageDialog(
                        this,
                        Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.IncompleteSettings"),
                        Resources.getText("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE
                );
                overlayFileNameField.requestFocusInWindow();
                return;
            }

            // Reading the overlay content can throw; any exception shows the cannot-read message.
            try {
                VideoStream overlayVideo = overlaySettings.getContent().adaptTo(StreamPair.class).getFirst();
                // Rejects an overlay whose size plus offset exceeds the bound taken from the
                // source, e.g. width 300 at X 1700 gives 2000, which is rejected against a bound
                // of 1920.
                if (overlayVideo.getDisplayWidth() + overlaySettings.getX() > sourceInfo.getMinWidth()
                        || overlayVideo.getDisplayHeight() + overlaySettings.getY() > sourceInfo.getMinWidth()) {
                    JOptionPane.showMessageDialog(
                            this,
                            Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.OutOfBounds"),
                            Resources.getText("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                    overlayOffsetXSpinner.requestFocusInWindow();
                    return;
                }
                // Only still images are accepted as overlay content.
                if (!codecs.isStillImage(overlaySettings.getContent())) {
                    JOptionPane.showMessageDialog(
                            this,
                            Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.OverlayFileTypeUnsupported"),
                            Resources.getText("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                    overlayOffsetXSpinner.requestFocusInWindow();
                    return;
                }
            } catch (Exception e) {
                // Focus returns to the file name field so another file can be chosen.
                JOptionPane.showMessageDialog(
                        this,
                        Resources.getText("TranscodingDialog.VideoSettings.Filters.Overlay.Errors.CannotReadOverlayFile"),
                        Resources.getText("TranscodingDialog.VideoSettings.WarningDialog.Incorrect.Title"),
                        JOptionPane.ERROR_MESSAGE
                );
                overlayFileNameField.requestFocusInWindow();
                return;
            }
        }

        // The profile is written only for H.264 encoders. For other encoders the stored
        // profile is left as it is.
        final VideoEncoder encoder = encoding.videoEncoder().getValue();
        // For H.264, whatever the profile combo shows, including the null Automatic entry,
        // replaces the stored profile.
        if (encoder != null && encoder.getCodec().equals(Codec2.H264)) {
            encoding.profile().setValue((NamedBase) profileCombo.getSelectedItem());
        }

        // Reached only when every check above has passed.
        super.onOk();
    }

    /**
     * Selects quality-based mode; the item listener rebuilds the panel, and for an unchanged
     * selection, which fires no item event, it is rebuilt here.
     */
    private void selectQualityBased() {
        if (qualityControlDropDown.getSelectedItem() == VideoQualityMode.QUALITY_BASED) {
            updateQualityControl(VideoQualityMode.QUALITY_BASED);
        } else {
            qualityControlDropDown.setSelectedItem(VideoQualityMode.QUALITY_BASED);
        }
    }

    /**
     * Rebuilds qualityPanel for a mode; it is always emptied first, so a null mode, stream copy or
     * a missing encoder leave it empty.
     */
    private void updateQualityControl(VideoQualityMode qualityControl) {
        qualityPanel.removeAll();
        final VideoEncoder encoder = encoding.videoEncoder().getValue();
        // Returning here also skips the revalidation below.
        if (qualityControl == null || encoding.streamCopy().getValue() || encoder == null) {
            return;
        }

        if (qualityControl.equals(VideoQualityMode.QUALITY_BASED)) {
            // The slider runs from 1 to 100 and starts at the stored quality, with value labels at
            // 1, 50 and 100.
            final JSlider quality = new JSlider(1, 100, encoding.quality().getValue());
            Hashtable<Integer, JLabel> labels = new Hashtable<>();
            labels.put(1, new JLabel("1"));
            labels.put(50, new JLabel("50"));
            labels.put(100, new JLabel("100"));
            quality.setLabelTable(labels);
            qualityPanel.add(quality, "span 4, pad 0 3 0 -3, growx");
            // % label
            final JLabel qualityLabel = new JLabel(String.valueOf(quality.getValue()) + " %");
            // Shows the slider value with a percent sign, e.g. 75 becomes "75 %", and updates as
            // the slider moves.
            qualityLabel.setHorizontalAlignment(SwingConstants.LEFT);
            qualityPanel.add(qualityLabel, new CC().span(2));
            // Each slider movement is stored in the preset and the summary is refreshed.
            quality.addChangeListener(event -> {
                int value = quality.getValue();
                qualityLabel.setText(String.valueOf(value) + " %");
                encoding.quality().setValue(value);
                refreshSettings(quality);
            });
        }
        else if (qualityControl.equals(VideoQualityMode.BITRATE_BASED)) {
            // Bitrate-based mode edits the average bitrate in kbit/s.
            boolean hasBitRate = encoding.bitRate().getValue() != null;
            SpinnerNumberModel avBitRate = new SpinnerNumberModel();
            avBitRate.setMinimum(1);
            // The spinner range is 1 to 2,000,000 kbit/s, in steps of 500.
            avBitRate.setMaximum(MAX_BITRATE / KILO);
            avBitRate.setStepSize(500);
            // A stored bitrate is shown in kbit/s with integer division, e.g. 2,500,700 becomes
            // 2500; with none stored the spinner shows 1 but nothing is written, so bitRate stays
            // null and onOk can reject it.
            avBitRate.setValue(hasBitRate ? encoding.bitRate().getValue() / KILO : 1);
            final JSpinner avBitRateSpinner = new JSpinner(avBitRate);
            TextComponents.useDecimalEditor(avBitRateSpinner);
            // Each change stores the spinner value times KILO, e.g. 3000 becomes 3,000,000.
            avBitRate.addChangeListener(event -> {
                int value = avBitRate.getNumber().intValue();
                LOG.debug("setting to new average bitrate: {}", value);
                encoding.bitRate().setValue(value * KILO);
                refreshSettings(avBitRateSpinner);
            });
            qualityPanel.add(avBitRateSpinner, "span,split");
            // display kbits/s unit to the right of the field
            JLabel unit = new JLabel(Resources.getText("Units.KilobitPerSecond"));
            qualityPanel.add(unit);
            // A new summary label is made on each rebuild, replacing the one updateSummary writes
            // to.
            bitrateLabel = new JLabel("");
            bitrateLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
            qualityPanel.add(bitrateLabel);
        }

        // The panel's contents changed while it may be showing, so layout and painting are redone,
        // then the summary is written into the new label.
        qualityPanel.revalidate();
        qualityPanel.repaint();
        updateSummary();
    }

    /**
     * Shows the custom size editor only for CUSTOM and seeds it with the source resolution when
     * known.
     */
    private void updateSizeControls(ResolutionOption selectedOption) {
        final boolean customSize = ResolutionOption.CUSTOM.equals(selectedOption);
        resolutionPanelComponent.setVisible(customSize);
        // With an unknown source resolution the editor keeps its previous size.
        if (customSize && sourceInfo.getSourceResolution() != null) {
            resolutionPanel.setSize(sourceInfo.getSourceResolution());
        }
    }

    /**
     * Analysis of the input media, used for labels, defaults and overlay bounds.
     */
    final InputAnalysisResults sourceInfo;
    /**
     * The preset edited by every control; changes are written as soon as a control changes, not
     * only on OK.
     */
    final Preset encoding;
    final AppStore preferences;
    /**
     * Supplies the video and audio encoder lists and the still-image check for overlays.
     */
    private final Transcoder codecs;
    final IndexControl manager;
    /**
     * Source of the drop-frame preference used for the timecode overlay.
     */
    private final CustomConfigLoader settingsManager;
    /**
     * Builds the LUT selection menus for the LUT tab.
     */
    private final LutMenuFactory lutMenuFactory;
    /**
     * Catalog used to find LUTs by category and id.
     */
    private final LutManager lutCatalog;

    /**
     * All collaborators are passed in at construction, and the UI is built later in buildContent.
     */
    @Inject
    public VideoSettingsDialog(
            Window parent,
            ValueBinding bitrateLabel,
            ToggleState mediaFormat,
            InputAnalysisResults sourceInfo,
            Preset encoding,
            AppStore preferences,
            Transcoder codecs,
            IndexControl manager,
            CustomConfigLoader settingsManager,
            LutMenuFactory lutMenuFactory,
            LutManager lutCatalog
    ) {
        // Only an OK button is shown.
        super(parent, Resources.getText("TranscodingDialog.VideoSettings.Title"), ButtonType.OK_BUTTON);
        // The ValueBinding parameter named bitrateLabel is kept as summary; it is not the JLabel
        // field of the same name.
        this.summary = bitrateLabel;
        this.codec = mediaFormat;
        this.sourceInfo = sourceInfo;
        this.encoding = encoding;
        this.preferences = preferences;
        this.codecs = codecs;
        this.manager = manager;
        this.settingsManager = settingsManager;
        this.lutMenuFactory = lutMenuFactory;
        this.lutCatalog = lutCatalog;
        // The window's close button does nothing by itself.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * Emptied and rebuilt by updateQualityControl for each quality mode.
     */
    private JPanel qualityPanel;
    // Frame rate
    private JComboBox<FrameRateOption> frameRateDropDown;
    /**
     * Entry for a custom frame rate; package-visible, like the height and width fields.
     */
    FloatTextField frameRateField;

    // size
    private JComboBox<ResolutionOption> sizeCombo;
    private ResolutionPanel resolutionPanel;
    private JComboBox<AspectRatioOption> aspectRatioDropDown;
    /**
     * Custom aspect ratio height and width, visible only for the CUSTOM option.
     */
    IntTextField heightSpinner;
    IntTextField widthSpinner;

    // quality control
    private JComboBox<VideoQualityMode> qualityControlDropDown;

    private JComponent[] qualityComponents; // qualityControlLabel, qualityControlDropDown, qualityPanel

    /**
     * Component of the custom size editor, toggled by updateSizeControls.
     */
    private JComponent resolutionPanelComponent;
    /**
     * Label and combo of the profile row, toggled together by updateProfileEnabled.
     */
    private JComponent[] profileComponents;
    /**
     * Created with the dialog, so onOk can always commit it.
     */
    private IntTextField bitrateField = new IntTextField(7, 1, 2_000_000);
    /**
     * Null until a bitrate-based panel is built; updateSummary checks for that.
     */
    private JLabel bitrateLabel;

    /**
     * Package-visible fields left null or empty until assigned elsewhere.
     */
    JCheckBox okBox;
    FloatTextField contrastSpinner;
    FloatTextField brightnessSpinner;
    FloatTextField saturationSpinner;
    FloatTextField gammaSpinner;
    boolean modified;
    JComponent[] overlayComponents = new JComponent[0];
    /**
     * onOk reads the overlay checkbox, offset fields and file name field, and checks the checkbox
     * for null first.
     */
    JCheckBox overlayOkBox;
    IntTextField overlayOffsetXSpinner;
    IntTextField overlayOffsetYSpinner;
    JComboBox<OverlayPosition> overlayPositionCombo;
    JXTextField overlayFileNameField;
    JButton overlayBrowseButton;
    JCheckBox overlayOnTopCheckBox;
    FloatTextField overlayRotationSpinner;
    IntTextField overlayOffsetXRightSpinner;
    FloatTextField overlayScaleSpinner;
    IntTextField overlayOffsetYBottomSpinner;
    JCheckBox chkOverwriteExisting;
    FloatTextField overlayOpacitySpinner;
    FloatTextField gammaOffsetSpinner;
    /**
     * Holds null for Automatic plus the H.264 profiles.
     */
    private JComboBox<NamedBase> profileCombo;
    /**
     * Its model is replaced by refreshFrameRateHandling each time the allowed modes are
     * recomputed.
     */
    private JComboBox<FrameConversionMode> frameRateChangeHandling;
    private JComboBox<SpeedChangeMode> audioSpeedChangeModeCombo;
    private JLabel audioSpeedChangeMode;
    /**
     * Last encoder deselected in the encoder combo, used to roll back a refused switch; null
     * restores no selection.
     */
    private VideoEncoder previousEncoder;
}
