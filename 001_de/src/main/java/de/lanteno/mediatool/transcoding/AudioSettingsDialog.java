/*
 * Shows the audio settings for a transcode as a tabbed Swing dialog and writes user changes
 * straight into the shared Preset. buildContent creates the encoding tab, plus a
 * tracks-and-channels tab when the AUDIO_MAPPING experimental feature is enabled, and the change
 * handlers call updateStatus, which notifies the StatusReporter and copies its text into the
 * status label. The codec box drives the other controls: a new encoder may first need confirmation
 * against the output format, then it clears the bit rate, refills the sample-rate box through
 * populateSampleRates and shows or hides the bit-rate controls.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.media.components.transcode.ExperimentalFeature;
import de.lanteno.media.components.transcode.FrameConversionMode;
import de.lanteno.media.components.transcode.FrameRateOption;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.SampleRateOption;
import de.lanteno.media.components.transcode.SpeedChangeMode;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;
import com.google.common.primitives.Ints;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AudioSettingsDialog extends ButtonDialog<Void> {
    private static final Logger log = LoggerFactory.getLogger(AudioSettingsDialog.class);

    /**
     * Bit rate in bits per second given to codecs whose bits per sample is 0; the kilobit spinner
     * shows it as 256.
     */
    private static final int DEFAULT_BITRATE = 256 * 1000;
    /**
     * Upper bound in bits per second; divided by 1000 it caps the spinner at 2000 kbit/s.
     */
    private static final int MAX_BITRATE = 2000000;
    private static final int MIN_SAMPLE_RATE = 8000;
    /**
     * Rate that populateSampleRates selects when the previous choice is not listed, provided the
     * encoder offers it.
     */
    private static final int DEFAULT_SAMPLE_RATE = 48000;

    final StatusReporter statusHandler;
    private final AudioDisabledFlag audioDisabledFlag;
    private final InputAnalysisResults audioInfo;
    final Preset settings;
    private final AppStore mediaFormats;
    private final Transcoder encoders;

    private JLabel statusLabel;
    private JComboBox<SampleRateOption> sampleRateBox;
    /**
     * Quality label, bit-rate spinner and unit label, shown or hidden together by
     * setSettingsEnabled; null until buildContent assigns it.
     */
    private JComponent[] settingComponents;
    AudioMappingPanel channelMapping;
    JPanel mappingPanel;
    /**
     * Encoder from the most recent DESELECTED event, reselected when the user cancels an
     * incompatible codec; null if nothing was deselected yet.
     */
    private AudioStream previousEncoder;
    /**
     * True only while the deferred restore reselects the old encoder, so the codec listener
     * ignores the events that reselection causes.
     */
    private boolean restoringEncoder;

    @Inject
    public AudioSettingsDialog(final Window owner, final StatusReporter statusHandler, AudioDisabledFlag audioDisabledFlag, InputAnalysisResults audioInfo, Preset settings, AppStore mediaFormats, Transcoder encoders) {
        super(owner, Resources.getText("TranscodingDialog.AudioSettings.Title"), ButtonType.OK_BUTTON);
        this.statusHandler = statusHandler;
        this.audioDisabledFlag = audioDisabledFlag;
        this.audioInfo = audioInfo;
        this.settings = settings;
        this.mediaFormats = mediaFormats;
        this.encoders = encoders;

        // Without source channel layouts channelMapping stays null, no mapping listener is
        // attached and the tracks tab is disabled.
        if (audioInfo.getSourceChannelLayouts() != null) {
            // Output audio tracks are numbered after the video track when the source has video and
            // video output is enabled.
            boolean showMainCheckbox = audioInfo.containsVideo() && !settings.videoDisabled().get();
            channelMapping = new AudioMappingPanel(audioInfo.getSourceChannelLayouts(), showMainCheckbox ? 1 : 0);
            channelMapping.setMapping(settings.audioMapping().get());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void buildContent(Container dialogPanel) {
        JTabbedPane tabPane = new JTabbedPane();
        JPanel encodingSettingsPanel = new JPanel(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(10)));

        dialogPanel.setLayout(new BorderLayout(0, 0));
        tabPane.insertTab(Resources.getText("TranscodingDialog.AudioSettings.Tabs.Encoding"), null, encodingSettingsPanel, null, 0);

        boolean audioDisabled = this.audioDisabledFlag.getAudioDisabled();

        // The tracks-and-channels tab exists only with the AUDIO_MAPPING feature; it is inserted
        // at index 1, which is what setEnabledAt(1, ...) targets.
        if (mediaFormats.isEnabled(ExperimentalFeature.AUDIO_MAPPING)) {
            JPanel trackChannelsPanel = buildTracksChannelsPanel();
            tabPane.insertTab(Resources.getText("TranscodingDialog.AudioSettings.Tabs.TracksChannels"), null, trackChannelsPanel, null, 1);
            // Disabled when audio is switched off or the source channel layouts are unknown.
            tabPane.setEnabledAt(1, !audioDisabled && audioInfo.getSourceChannelLayouts() != null);
        }

        dialogPanel.add(tabPane, BorderLayout.CENTER);

        // Encoding settings
        CC leftLabelBaseline = UI.rightAlignConstraints().span(2);
        CC leftLabelNewline = UI.rightAlignConstraints().span(2).newline();
        // hideMode 0 keeps the space of the quality label when it is hidden, so the rows around it
        // do not shift.
        CC leftLabelAboveStatus = UI.rightAlignConstraints().span(2).newline().hideMode(0);

// Codec

        encodingSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.AudioSettings.Encoding.Labels.Codec")), leftLabelBaseline);

        List<AudioStream> encoders = this.encoders.getAudioEncoders();
        JComboBox<AudioStream> encoderBox = new JComboBox<AudioStream>(new SelectableListModel<>(encoders));
        ComboBoxSupport.setDefaultPlaceholder(encoderBox);
        ComboBoxSupport.setLabelFunction(encoderBox, TranscodingDialog.sourceName);
        // A locked encoder is shown as plain text; encoderBox is still built and gets its listener
        // but is not added to the panel.
        if (settings.audioEncoder().isEditable()) {
            encodingSettingsPanel.add(encoderBox, new CC().span(3).growX());
        } else {
            encodingSettingsPanel.add(new JLabel(settings.audioEncoder().get().getCodec().getName()), "span");
        }

// Sample rate

        sampleRateBox = new JComboBox<SampleRateOption>(new SelectableListModel<>());
        encodingSettingsPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.AudioSettings.Encoding.Labels.SampleRate")), leftLabelNewline);
        encodingSettingsPanel.add(sampleRateBox, new CC().span(3).growX());
        AudioStream currentAudioEncoder = settings.audioEncoder().get();
        // The encoder is selected before the codec listener is attached further down, so this
        // initial selection neither runs the compatibility check nor resets the bit rate.
        encoderBox.setSelectedItem(currentAudioEncoder);
        encoderBox.setEnabled(settings.audioEncoder().isEditable());
        // A codec with bitsPerSample 0 and no stored bit rate gets 256000 here, so the spinner
        // below starts at 256 instead of its fallback of 8.
        if ((currentAudioEncoder != null)
                && (currentAudioEncoder.getCodec().getBitsPerSample() == 0) && (settings.audioBitRate().get() == null)) {
            settings.audioBitRate().set(DEFAULT_BITRATE);
        }
        // Attached before populateSampleRates first runs, so selection changes made there are
        // written to settings.audioSampleRate and reported; statusLabel is still null at that
        // point, which updateStatus tolerates.
        sampleRateBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                SampleRateOption sampleRate = (SampleRateOption) sampleRateBox.getSelectedItem();
                log.debug("Changing sample rate to {}", sampleRate);
                settings.audioSampleRate().set(sampleRate);
                updateStatus(sampleRateBox);
            }
        });
        // Fills the box from the current encoder, preferring the stored rate.
        populateSampleRates(settings.audioSampleRate().get());


// Speed change mode

        JLabel songSpeedHandlingOptionLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.AudioSettings.Encoding.Labels.AudioSpeedChangeHandlingOption"));
        encodingSettingsPanel.add(songSpeedHandlingOptionLabel, leftLabelNewline);
        JComboBox<SpeedChangeMode> songSpeedHandlingOptionCombo = new JComboBox<SpeedChangeMode>(new SelectableListModel<>(SpeedChangeMode.values()));
        ComboBoxSupport.setLabelFunction(songSpeedHandlingOptionCombo, item -> {
            if (item != null) {
                return Resources.getText("AudioSpeedChangeHandlingOption." + item.name());
            }
            return null;
        });
        encodingSettingsPanel.add(songSpeedHandlingOptionCombo, new CC().span(3).growX());
        // The stored mode is selected before the listener below exists, so it is not written back
        // or reported.
        songSpeedHandlingOptionCombo.setSelectedItem(settings.audioSpeedChangeHandling().get());
        // Shown only when the frame rate differs from LIKE_SOURCE and frames are conformed; this
        // is decided once at build time and needs a non-null frame conversion mode.
        ComponentUtils.setVisibleAll(
                (settings.frameRate().get() != FrameRateOption.LIKE_SOURCE)
                        && settings.frameConversionMode().get().equals(FrameConversionMode.CONFORM),
                songSpeedHandlingOptionLabel, songSpeedHandlingOptionCombo);
        songSpeedHandlingOptionCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                settings.audioSpeedChangeHandling().set((SpeedChangeMode) e.getItem());
                updateStatus(songSpeedHandlingOptionCombo);
            }
        });

// Quality Control

        JLabel qualityControlLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.AudioSettings.Encoding.Labels.QualityControl"));
        encodingSettingsPanel.add(qualityControlLabel, leftLabelAboveStatus);

        SpinnerNumberModel bitRateSpinnerNumberModel = new SpinnerNumberModel();
        bitRateSpinnerNumberModel.setMinimum(8); // kiloBits min
        bitRateSpinnerNumberModel.setMaximum(MAX_BITRATE / 1000);
        bitRateSpinnerNumberModel.setStepSize(1);
        // The spinner works in kbit/s: a stored 192000 shows as 192, 128500 truncates to 128, and
        // no stored rate shows the minimum 8 without writing it, since the listener is not
        // attached yet.
        bitRateSpinnerNumberModel.setValue((settings.audioBitRate().get() != null) ? settings.audioBitRate().get() / 1000 : 8);
        JSpinner bitRateSpinner = new JSpinner(bitRateSpinnerNumberModel);
        TextComponents.useDecimalEditor(bitRateSpinner);
        // Converts back to bits per second, so 320 becomes 320000; it also fires when code calls
        // setValue, as the codec listener does.
        bitRateSpinnerNumberModel.addChangeListener(l -> {
            int bitRate = bitRateSpinnerNumberModel.getNumber().intValue();
            settings.audioBitRate().set(bitRate * 1000);
            updateStatus(bitRateSpinner);
        });
        encodingSettingsPanel.add(bitRateSpinner, "span, split");
        JLabel unitLabel = new JLabel(Resources.getText("Units.KilobitPerSecond"));
        encodingSettingsPanel.add(unitLabel);
        statusLabel = new JLabel("");
        statusLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        // hidemode 0 and a 26-pixel minimum height keep the row steady while the status text
        // changes or is empty.
        encodingSettingsPanel.add(statusLabel, "hidemode 0, hmin 26");

        this.settingComponents = new JComponent[]{qualityControlLabel, bitRateSpinner, unitLabel};
        // Bit-rate controls are visible only for a non-null codec whose bitsPerSample is 0 or
        // less; a codec reporting, say, 16 hides them.
        setSettingsEnabled(currentAudioEncoder != null && currentAudioEncoder.getCodec() != null && currentAudioEncoder.getCodec().getBitsPerSample() <= 0);

        // codec selection listener
        encoderBox.addItemListener(l -> {
            if (restoringEncoder) {
                return;
            }
            // JComboBox reports the old item as DESELECTED before the new one as SELECTED, so
            // remembering it here gives the cancel path something to restore.
            if (l.getStateChange() == ItemEvent.DESELECTED) {
                previousEncoder = (AudioStream) l.getItem();
                return;
            }

            AudioStream encoder = (AudioStream) l.getItem();
            MediaOption codecDescriptor = settings.outputFormat().get();
            // The check applies only when the output format and its option list are known; the
            // chosen encoder's codec must then be in that list.
            if ((codecDescriptor != null)
                    && (codecDescriptor.getOptions() != null)
                    && !codecDescriptor.getOptions().contains(encoder.getCodec())) {
                String message = String.format(Resources.getText("TranscodingDialog.Settings.Warnings.AudioCodecNotSupported"),
                        encoder.getCodec().getName(), codecDescriptor.getType().getName());
                String title = Resources.getText("TranscodingDialog.Settings.Warnings.FormatIncompatibility");
                // Anything but OK reverts, and settings stay untouched. The revert is queued with
                // invokeLater rather than run inside this listener, which is still handling the
                // current selection change.
                if (JOptionPane.showConfirmDialog(AudioSettingsDialog.this, message, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    // restore selection on event queue
                    SwingUtilities.invokeLater(() -> {
                        restoringEncoder = true;
                        try {
                            if (previousEncoder != null) {
                                encoderBox.setSelectedItem(previousEncoder);
                            } else {
                                // With no earlier encoder the selection is cleared entirely.
                                encoderBox.setSelectedIndex(-1);
                            }
                        } finally {
                            restoringEncoder = false;
                        }
                    });
                    return;
                }
            }
            log.debug("selected audio encoder {}", encoder);
            // The encoder is stored before populateSampleRates runs, because that method reads
            // settings.audioEncoder to list the rates.
            settings.audioEncoder().set(encoder);
            // The bit rate is cleared for every accepted encoder; only codecs with bitsPerSample 0
            // get a value again below, so the others keep null.
            settings.audioBitRate().set(null); // reset

            // A missing stored rate is treated as LIKE_SOURCE for both refilling and matching.
            SampleRateOption sampleRate = settings.audioSampleRate().get();
            if (sampleRate == null) {
                sampleRate = SampleRateOption.LIKE_SOURCE;
            }
            populateSampleRates(sampleRate);

            if (encoder != null) {
                // rates comes from currentAudioEncoder, the encoder captured when buildContent
                // ran, or is empty if there was none; requestedFrameRate is the chosen option
                // resolved against the source sample rate.
                int[] rates = (currentAudioEncoder != null) ? currentAudioEncoder.getSampleRates() : new int[0];
                int requestedFrameRate = sampleRate.resolve(audioInfo.getSourceSampleRate());
                if (sampleRate == SampleRateOption.LIKE_SOURCE) {
                    // LIKE_SOURCE is reselected only if populateSampleRates offered it, and a
                    // fixed rate only if it is in rates, such as 44100 with rates {44100, 48000}.
                    if (ComboBoxSupport.getItems(sampleRateBox).contains(SampleRateOption.LIKE_SOURCE)) {
                        sampleRateBox.setSelectedItem(SampleRateOption.LIKE_SOURCE);
                    }
                } else {
                    if (Ints.contains(rates, requestedFrameRate)) {
                        sampleRateBox.setSelectedItem(new SampleRateOption(requestedFrameRate));
                    }
                }

                // For a codec with bitsPerSample 0 the controls appear and the rate becomes
                // 256000; setting the spinner to 256 fires its listener, which writes 256000 again
                // and refreshes the status.
                boolean settingsEnabled = (encoder.getCodec().getBitsPerSample() == 0);
                setSettingsEnabled(settingsEnabled);
                if (settingsEnabled) {
                    settings.audioBitRate().set(DEFAULT_BITRATE);
                    bitRateSpinnerNumberModel.setValue(settings.audioBitRate().get() / 1000);
                }
            }
            updateStatus(encoderBox);
        });

        if (channelMapping != null) {
            // Each mapping edit replaces the stored mapping and refreshes the status.
            channelMapping.addListener(e -> {
                settings.audioMapping().set(e);
                updateStatus(this);
            });
        }

        // Reports the initial state once all controls exist, giving the status label its first
        // text.
        updateStatus(this);
    }

    /**
     * statusLabel is null during the populateSampleRates call that buildContent makes before
     * creating the label, so at that point only the handler is notified.
     */
    private void updateStatus(Object source) {
        statusHandler.onChanged(source);
        if (statusLabel != null) {
            statusLabel.setText(statusHandler.getValue());
        }
    }

    @Override
    protected void onOk() {
        // A custom mapping option with no mapping is not accepted as is: OK switches to
        // KEEP_LAYOUT and proceeds, Cancel returns and keeps the dialog open. audioMappingOption
        // must not be null here, since equals is called on it.
        if (settings.audioMappingOption().get().equals(ChannelMapping.CUSTOM_MAPPING)
                && (settings.audioMapping().get() == null)) {
            if (JOptionPane.showConfirmDialog(this,
                    Resources.getText("TranscodingDialog.AudioSettings.IncompleteMappingDialog.Text"),
                    Resources.getText("TranscodingDialog.AudioSettings.IncompleteMappingDialog.Title"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                settings.audioMappingOption().set(ChannelMapping.KEEP_LAYOUT);
                updateStatus(this);
            } else {
                return;
            }
        }

        super.onOk();
    }

    @SuppressWarnings("unchecked")
    private JPanel buildTracksChannelsPanel() {
        JPanel p = new JPanel(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(10)));
        CC leftLabelBaseline = UI.rightAlignConstraints().span(2);

        // KEEP_FIRST_TRACK_ONLY and KEEP_LAYOUT are always offered, with KEEP_LAYOUT selected by
        // default.
        SelectableListModel<ChannelMapping> audioHandlingOptionModel = new SelectableListModel<>();
        audioHandlingOptionModel.addElement(ChannelMapping.KEEP_FIRST_TRACK_ONLY);
        audioHandlingOptionModel.addElement(ChannelMapping.KEEP_LAYOUT);
        audioHandlingOptionModel.setSelectedItem(ChannelMapping.KEEP_LAYOUT);

        List items = new ArrayList<>();
        if (audioInfo.getSourceChannelLayouts() != null) {
            // items keeps only the mono source layouts and is handed to MappingOptionListener
            // below.
            items.addAll(audioInfo.getSourceChannelLayouts().stream().filter(item -> item.second.equals(ChannelLayouts.MONO_1_0)).collect(Collectors.toList()));

            // SPLIT_TO_MONO needs at least one non-mono layout and COMBINE_TO_STEREO at least two
            // mono ones; for layouts stereo, mono, mono, items holds 2 of 3, so both are offered.
            // CUSTOM_MAPPING only needs known layouts.
            if (items.size() != audioInfo.getSourceChannelLayouts().size()) {
                audioHandlingOptionModel.addElement(ChannelMapping.SPLIT_TO_MONO);
            }
            if (items.size() > 1) {
                audioHandlingOptionModel.addElement(ChannelMapping.COMBINE_TO_STEREO);
            }
            audioHandlingOptionModel.addElement(ChannelMapping.CUSTOM_MAPPING);
        }

        final JComboBox<ChannelMapping> audioHandlingOptionCombo = new JComboBox<>(audioHandlingOptionModel);
        ComboBoxSupport.setLabelFunction(audioHandlingOptionCombo, item -> {
            if (item != null) {
                return Resources.getText("AudioMappingOption." + item.name());
            }
            return null;
        });
        p.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.AudioSettings.TracksChannels.Labels.MappingOption")), leftLabelBaseline);
        p.add(audioHandlingOptionCombo, new CC().span());

// mapping components

        mappingPanel = new JPanel(new MigLayout("insets 0, fillx", ""));
        p.add(mappingPanel, new CC().newline().span().growX());

        // The listener is attached before the stored option is selected, so a stored option other
        // than KEEP_LAYOUT passes through it when the combo changes.
        audioHandlingOptionCombo.addItemListener(new MappingOptionListener(this, audioHandlingOptionCombo, items,
                p));

        ChannelMapping mapping = settings.audioMappingOption().get();
        if (mapping != null) {
            // An option not offered for this source, such as COMBINE_TO_STEREO with fewer than two
            // mono layouts, is only logged; the combo keeps KEEP_LAYOUT and settings are not
            // changed here.
            if (audioHandlingOptionModel.containsElement(mapping)) {
                audioHandlingOptionCombo.setSelectedItem(mapping);
            } else {
                log.warn("Could not set audio handling option " + mapping + " from state");
            }
        }

        return p;
    }

    /**
     * Toggles visibility, not enabled state; settingComponents must already be assigned.
     */
    private void setSettingsEnabled(boolean enabled) {
        ComponentUtils.setVisibleAll(enabled, settingComponents);
    }

    /**
     * Always clears the box first. Without an encoder only LIKE_SOURCE is listed, selected and
     * disabled.
     */
    private void populateSampleRates(SampleRateOption lastSelectedSampleRate) {
        sampleRateBox.removeAllItems();
        {
            AudioStream encoder = settings.audioEncoder().get();
            if (encoder == null) {
                sampleRateBox.addItem(SampleRateOption.LIKE_SOURCE);
                sampleRateBox.setSelectedIndex(0);
                sampleRateBox.setEnabled(false);
                return;
            }

            int[] rates = encoder.getSampleRates();

            // LinkedHashSet keeps the encoder's order and drops repeated rates, so {48000, 44100,
            // 48000} lists 48000 then 44100.
            Set<Integer> resampleRates = new LinkedHashSet<>(Ints.asList(rates));

            // Guava throws IllegalStateException when the encoder lists no rates.
            Preconditions.checkState(resampleRates.size() > 0, "No supported sample rates for " + encoder);

            Set<SampleRateOption> availableRates = new HashSet<>();

            // LIKE_SOURCE is offered only when every element of getSampleRates() is an
            // encoder rate. For example, {44100, 48000} against {48000} omits it. An empty source
            // set always offers it.
            if (Sets.intersection(audioInfo.getSampleRates(), resampleRates).size() == audioInfo.getSampleRates().size()) {
                sampleRateBox.addItem(SampleRateOption.LIKE_SOURCE);
                availableRates.add(SampleRateOption.LIKE_SOURCE);
            }

            // Concrete rates follow LIKE_SOURCE, so index 0 is LIKE_SOURCE whenever it was
            // offered.
            for (int rate : resampleRates) {
                SampleRateOption option = new SampleRateOption(rate);
                sampleRateBox.addItem(option);
                availableRates.add(option);
            }

            // try to prefer previously selected rate
            if (lastSelectedSampleRate != null && availableRates.contains(lastSelectedSampleRate)) {
                sampleRateBox.setSelectedItem(lastSelectedSampleRate);
            } else {
                // prefer 48kHz and fallback to first item if not available
                if (resampleRates.contains(DEFAULT_SAMPLE_RATE)) {
                    sampleRateBox.setSelectedItem(new SampleRateOption(DEFAULT_SAMPLE_RATE));
                } else {
                    sampleRateBox.setSelectedIndex(0);
                }
            }

            // Re-enabled because an earlier call without an encoder may have disabled the box.
            sampleRateBox.setEnabled(true);
        }
    }

}
