/*
 * Edits the audio part of the owner's transcoding preset in a modal dialog with an encoding tab
 * and, behind a settings flag, a tracks/channels tab. Every control's listener writes its value
 * straight into the preset and then calls the owner's refreshUi with that control. Choosing a
 * codec cascades: it clears the bitrate, rebuilds the sample-rate list, reselects a rate and shows
 * or hides the bitrate controls. The constructor prepares the channel-mapping component from the
 * source's audio components; layoutContent builds everything else. onOk refuses to close on an
 * unfinished custom mapping unless the user accepts keeping the layout.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import de.lanteno.base.Pair;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.components.options.ChannelMappingMode;
import de.lanteno.media.components.options.FrameConversionMode;
import de.lanteno.media.components.options.FrameRateOption;
import de.lanteno.media.components.options.SampleRateOption;
import de.lanteno.media.components.options.SpeedChangeMode;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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

class AudioSettingsPanel
extends BaseDialog<Void> {
    /**
     * In bits per second; appears as 256 in the kilobit spinner.
     */
    private static final int DEFAULT_BITRATE = 256000;
    /**
     * Together with MIN_BITRATE, gives the spinner range of 8 to 2000 kbit/s.
     */
    private static final int MAX_BITRATE = 2000000;
    private static final int MIN_BITRATE = 8000;
    /**
     * Chosen when the preferred rate is not offered but the codec supports this one.
     */
    private static final int DEFAULT_SAMPLE_RATE = 48000;
    private JComboBox<SampleRateOption> sampleRateBox;
    /**
     * Label, spinner and unit label, shown or hidden together by setQualityEnabled.
     */
    private JComponent[] qualityControls;
    /**
     * Stays null when the source reports no audio components.
     */
    AudioMappingPanel mapper;
    JPanel trackMappingPanel;
    final TranscodingDialog owner;

    public AudioSettingsPanel(TranscodingDialog owner) {
        super(owner, Resources.getString("TranscodingDialog.AudioSettings.Title"), DialogOption.OK_BUTTON);
        this.owner = owner;

        if (owner.sourceInfo.getAudioComponents() != null) {
            // Old mappings are translated only when the source needs mapping and the preset does
            // not skip it; the preset's saved mapping is then loaded.
            boolean translateOld = owner.sourceInfo.needsAudioMapping() && !owner.preset.skipAudioMapping().get().booleanValue();
            this.mapper = new AudioMappingPanel(owner.sourceInfo.getAudioComponents(), translateOld);
            this.mapper.setMapping(owner.preset.audioMapping().get());
        }
    }

    @Override
    protected void layoutContent(Container c) {
        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel encoding = new JPanel(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(10)));
        c.setLayout(new BorderLayout(0, 0));

        tabbedPane.insertTab(Resources.getString("TranscodingDialog.AudioSettings.Tabs.Encoding"), null, encoding, null, 0);

        // When the owner copies audio, the tracks tab is kept but disabled.
        boolean copyAsset = owner.audioTrackCombo.getSelectedItem() == AudioHandlingMode.COPY;

        // The tracks tab is built only when the settings report option 7008 enabled; it sits at
        // index 1 and is also disabled without audio components.
        if (owner.settings.isEnabled(7008L)) {
            JPanel tracks = buildTracksPanel();
            tabbedPane.insertTab(Resources.getString("TranscodingDialog.AudioSettings.Tabs.TracksChannels"), null, tracks, null, 1);
            tabbedPane.setEnabledAt(1, !copyAsset && owner.sourceInfo.getAudioComponents() != null);
        }
        c.add(tabbedPane, "Center");

        CC right2 = UI.rightAlignConstraints().span(2);
        CC rightNL2 = UI.rightAlignConstraints().span(2).newline();
        // MigLayout hide mode 0 keeps the cell size of the quality label even while it is hidden.
        CC rightNL2Hide = UI.rightAlignConstraints().span(2).newline().hideMode(0);

        encoding.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.Encoding.Labels.Codec")), right2);

        List<AudioCodecProfile> aEncoders = owner.transcodeService.getAudioEncoders();
        JComboBox<AudioCodecProfile> audioCodecProfileBox = new JComboBox<AudioCodecProfile>(aEncoders.toArray(new AudioCodecProfile[aEncoders.size()]));
        audioCodecProfileBox.setRenderer(owner.getFormatRenderer());
        // A locked encoder is shown only as its codec name; the combo is still created and
        // selected below but not added.
        if (owner.preset.audioEncoder().isEditable()) {
            encoding.add(audioCodecProfileBox, new CC().span(3).growX());
        } else {
            encoding.add(new JLabel(owner.preset.audioEncoder().get().getCodec().getName()), "span");
        }

        this.sampleRateBox = new JComboBox<SampleRateOption>();
        encoding.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.Encoding.Labels.SampleRate")), rightNL2);
        encoding.add(this.sampleRateBox, new CC().span(3).growX());

        AudioCodecProfile defaultAudioEncoder = owner.preset.audioEncoder().get();
        // Selected before the item listener further down is attached, so this initial selection
        // does not run the codec-change handler.
        audioCodecProfileBox.setSelectedItem(defaultAudioEncoder);
        audioCodecProfileBox.setEnabled(owner.preset.audioEncoder().isEditable());

        // A codec with fixed bitrate 0 and no stored bitrate starts at 256000.
        if (defaultAudioEncoder != null && defaultAudioEncoder.getCodec().getFixedBitrate() == 0 && owner.preset.audioBitrate().get() == null) {
            owner.preset.audioBitrate().set(DEFAULT_BITRATE);
        }

        // Attached before populateSampleRates, so each selection made while the list is rebuilt is
        // written to the preset.
        this.sampleRateBox.addItemListener(e -> {
            if (e.getStateChange() == 1) {
                SampleRateOption opt = (SampleRateOption)this.sampleRateBox.getSelectedItem();
                owner.log.debug("Changing sample rate to {}", opt);
                owner.preset.audioSampleRate().set(opt);
                owner.refreshUi(this.sampleRateBox);
            }
        });

        populateSampleRates((SampleRateOption)owner.preset.audioSampleRate().get());

        JLabel speedLabel = UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.Encoding.Labels.AudioSpeedChangeHandlingOption"));
        encoding.add(speedLabel, rightNL2);
        JComboBox<SpeedChangeMode> audioSpeedComboBox = new JComboBox<SpeedChangeMode>(SpeedChangeMode.values());
        audioSpeedComboBox.setRenderer(ListRenderers.createRenderer(p -> Resources.getString("AudioSpeedChangeHandlingOption." + p.name())));
        encoding.add(audioSpeedComboBox, new CC().span(3).growX());
        audioSpeedComboBox.setSelectedItem(owner.preset.audioSpeedChangeHandling().get());
        // Speed handling is visible only when the frame rate differs from the source and frames
        // are conformed; this is evaluated once, at layout time.
        SwingHelper.setComponentsVisible(owner.preset.frameRate().get() != FrameRateOption.LIKE_SOURCE && owner.preset.frameConversion().get().equals(FrameConversionMode.CONFORM), speedLabel, audioSpeedComboBox);
        audioSpeedComboBox.addItemListener(e -> {
            if (e.getStateChange() == 1) {
                owner.preset.audioSpeedChangeHandling().set((SpeedChangeMode)e.getItem());
                owner.refreshUi(audioSpeedComboBox);
            }
        });

        JLabel qualityControl = UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.Encoding.Labels.QualityControl"));
        encoding.add(qualityControl, rightNL2Hide);
        SpinnerNumberModel audioBitrateModel = new SpinnerNumberModel();
        // The spinner works in kbit/s while the preset stores bit/s; a missing bitrate shows as
        // the minimum, 8.
        audioBitrateModel.setMinimum(MIN_BITRATE / 1000);
        audioBitrateModel.setMaximum(MAX_BITRATE / 1000);
        audioBitrateModel.setValue(owner.preset.audioBitrate().get() != null ? owner.preset.audioBitrate().get() / 1000 : MIN_BITRATE / 1000);
        final JSpinner audioBitrateSpinner = new JSpinner(audioBitrateModel);
        // Converts back to bit/s, e.g. 192 becomes 192000; attached after setValue so the initial
        // value is not written.
        audioBitrateModel.addChangeListener(l -> {
            int k = audioBitrateModel.getNumber().intValue();
            owner.preset.audioBitrate().set(k * 1000);
            owner.refreshUi(audioBitrateSpinner);
        });
        encoding.add(audioBitrateSpinner, "span, split");
        JLabel kbit = new JLabel(Resources.getString("Units.KilobitPerSecond"));
        encoding.add(kbit);
        // Replaces the owner's size label each time the content is laid out; it starts empty.
        owner.secondaryFileSizeLabel = new JLabel("");
        owner.secondaryFileSizeLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        encoding.add(owner.secondaryFileSizeLabel, "hidemode 0, hmin 26");

        this.qualityControls = new JComponent[]{qualityControl, audioBitrateSpinner, kbit};
        // Bitrate controls are visible only for codecs whose fixed bitrate is zero or negative.
        setQualityEnabled(defaultAudioEncoder != null && defaultAudioEncoder.getCodec() != null && defaultAudioEncoder.getCodec().getFixedBitrate() <= 0);

        audioCodecProfileBox.addItemListener(p -> {
            // Handles SELECTED here; DESELECTED (2) goes to the else branch, which runs first and
            // records the previous encoder.
            if (p.getStateChange() != 2) {
                AudioCodecProfile newValue = (AudioCodecProfile)p.getItem();
                // Re-selecting the preset's current encoder is ignored; this also stops the revert
                // below from running the handler again, since the preset still holds the old
                // encoder.
                if (newValue.equals(owner.preset.audioEncoder().get())) {
                    return;
                }
                Descriptor cProfile = (Descriptor)owner.preset.outputFormat().get();
                // Warns when the output format lists components that do not include the new codec;
                // anything but OK (0) on the OK/Cancel prompt reverts.
                if (cProfile != null && cProfile.getComponents() != null && !cProfile.getComponents().contains(newValue.getCodec())) {
                    String msg = String.format(Resources.getString("TranscodingDialog.Settings.Warnings.AudioCodecNotSupported"), newValue.getCodec().getName(), cProfile.getCodec().getDisplayName());
                    int answer = JOptionPane.showConfirmDialog(owner, msg, Resources.getString("TranscodingDialog.Settings.Warnings.FormatIncompatibility"), 2);
                    if (answer != 0) {
                        // The revert waits until the current event has finished; with no previous
                        // encoder the selection is cleared instead.
                        SwingUtilities.invokeLater(() -> {
                            if (owner.defaultAudioTrack == null) {
                                audioCodecProfileBox.setSelectedIndex(-1);
                            } else {
                                audioCodecProfileBox.setSelectedItem(owner.defaultAudioTrack);
                            }
                        });
                        return;
                    }
                }

                owner.log.debug("selected audio encoder {}", newValue);
                owner.preset.audioEncoder().set(newValue);
                // The bitrate is cleared and set again only for fixed-bitrate-0 codecs further
                // down.
                owner.preset.audioBitrate().set(null);
                // Read before populateSampleRates, because rebuilding the list fires the
                // sample-rate listener and overwrites the preset value.
                SampleRateOption previouslySelectedAudioFrequency = owner.preset.audioSampleRate().get();
                if (previouslySelectedAudioFrequency == null) {
                    previouslySelectedAudioFrequency = SampleRateOption.LIKE_SOURCE;
                }
                populateSampleRates(previouslySelectedAudioFrequency);
                if (newValue != null) {
                    int[] suppSampleRates = newValue.getSupportedSampleRates();
                    int selectableSampleRate = previouslySelectedAudioFrequency.resolve(owner.sourceInfo.getVideoComponents());
                    // Keeps LIKE_SOURCE if the new list offers it; otherwise a concrete prior rate
                    // is kept when the codec supports it, e.g. 44100 stays selected if listed,
                    // else populateSampleRates' own choice stands.
                    if (previouslySelectedAudioFrequency == SampleRateOption.LIKE_SOURCE) {
                        if (ComboBoxes.getItems(this.sampleRateBox).contains(SampleRateOption.LIKE_SOURCE)) {
                            this.sampleRateBox.setSelectedItem(SampleRateOption.LIKE_SOURCE);
                        }
                    } else if (ArrayUtils.contains(suppSampleRates, selectableSampleRate)) {
                        this.sampleRateBox.setSelectedItem(new SampleRateOption(selectableSampleRate));
                    }

                    // Fixed bitrate 0 shows the bitrate controls and resets both preset and
                    // spinner to 256000 bit/s, shown as 256.
                    boolean lossless = newValue.getCodec().getFixedBitrate() == 0;
                    setQualityEnabled(lossless);
                    if (lossless) {
                        owner.preset.audioBitrate().set(AudioSettingsPanel.DEFAULT_BITRATE);
                        audioBitrateModel.setValue(owner.preset.audioBitrate().get() / 1000);
                    }
                }

                owner.refreshUi(audioCodecProfileBox);
            } else {
                // remember the deselected encoder so a declined change can be reverted
                owner.defaultAudioTrack = (AudioCodecProfile)p.getItem();
            }
        });

        if (this.mapper != null) {
            // Each new mapping from the mapping component goes into the preset, followed by a
            // refresh.
            this.mapper.addListener(newMapping -> {
                owner.preset.audioMapping().set(newMapping);
                owner.refreshUi(AudioSettingsPanel.this);
            });
        }

        owner.refreshUi(AudioSettingsPanel.this);
    }

    @Override
    protected void onOk() {
        // A custom mapping mode without a mapping needs confirmation: Cancel keeps the dialog
        // open, OK falls back to KEEP_LAYOUT and closes.
        if (ChannelMappingMode.CUSTOM_MAPPING.equals(owner.preset.audioMappingOption().get()) && owner.preset.audioMapping().get() == null) {
            int ans = JOptionPane.showConfirmDialog(this, Resources.getString("TranscodingDialog.AudioSettings.IncompleteMappingDialog.Text"), Resources.getString("TranscodingDialog.AudioSettings.IncompleteMappingDialog.Title"), 2);
            if (ans != 0) {
                return;
            }

            owner.preset.audioMappingOption().set(ChannelMappingMode.KEEP_LAYOUT);
            owner.refreshUi(AudioSettingsPanel.this);
        }
        super.onOk();
    }

    private JPanel buildTracksPanel() {
        JPanel tracks = new JPanel(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(10)));
        CC right2 = UI.rightAlignConstraints().span(2);

        // KEEP_FIRST_TRACK_ONLY and KEEP_LAYOUT are always offered, with KEEP_LAYOUT preselected.
        SingleSelectionListModel<ChannelMappingMode> audioHandlingList = new SingleSelectionListModel<>();
        audioHandlingList.add(ChannelMappingMode.KEEP_FIRST_TRACK_ONLY);
        audioHandlingList.add(ChannelMappingMode.KEEP_LAYOUT);
        audioHandlingList.setSelectedItem(ChannelMappingMode.KEEP_LAYOUT);

        List<Pair<Integer, ChannelLayout>> monoChannels = new ArrayList<>();
        if (owner.sourceInfo.getAudioComponents() != null) {
            // Only mono components are collected; this list feeds the stereo pickers.
            monoChannels.addAll(owner.sourceInfo.getAudioComponents().stream().filter(p -> p.second.equals(ChannelLayout.MONO)).collect(Collectors.toList()));

            // SPLIT_TO_MONO needs at least one non-mono component, COMBINE_TO_STEREO at least two
            // mono ones; e.g. two mono and one stereo component offer all five modes.
            if (monoChannels.size() != owner.sourceInfo.getAudioComponents().size()) {
                audioHandlingList.add(ChannelMappingMode.SPLIT_TO_MONO);
            }

            if (monoChannels.size() > 1) {
                audioHandlingList.add(ChannelMappingMode.COMBINE_TO_STEREO);
            }

            audioHandlingList.add(ChannelMappingMode.CUSTOM_MAPPING);
        }

        JComboBox<ChannelMappingMode> mappingBox = new JComboBox(audioHandlingList);
        mappingBox.setRenderer(
                ListRenderers.createRenderer(p -> Resources.getString("AudioMappingOption." + p.name()))
        );

        tracks.add(UI.createFieldLabel(Resources.getString("TranscodingDialog.AudioSettings.TracksChannels.Labels.MappingOption")), right2);
        tracks.add(mappingBox, new CC().span());

        // Starts empty, in a full-width row below the mode combo.
        this.trackMappingPanel = new JPanel(new MigLayout("insets 0, fillx", ""));
        tracks.add(this.trackMappingPanel, new CC().newline().span().growX());

        // The listener is attached before the saved mode is restored, so restoring it runs the
        // listener too.
        mappingBox.addItemListener(new MappingItemListener(this, mappingBox, monoChannels, tracks));

        // restore state (if there is any)
        ChannelMappingMode savedMode = owner.preset.audioMappingOption().get();
        if (savedMode != null) {
            // A saved mode that this source cannot offer is logged and KEEP_LAYOUT stays selected.
            if (audioHandlingList.getItems().contains(savedMode)) {
                mappingBox.setSelectedItem(savedMode);
            } else {
                owner.log.warn("Could not set audio handling option " + savedMode + " from state");
            }
        }

        return tracks;
    }

    /**
     * Changes visibility, not enabled state.
     */
    private void setQualityEnabled(boolean copy) {
        SwingHelper.setComponentsVisible(copy, this.qualityControls);
    }

    /**
     * The preferred rate is passed in because the rebuild itself selects items and so changes the
     * preset.
     */
    private void populateSampleRates(SampleRateOption preferredSampleRate) {
        this.sampleRateBox.removeAllItems();

        AudioCodecProfile codec = owner.preset.audioEncoder().get();
        // Without an encoder only LIKE_SOURCE is listed, selected and disabled.
        if (codec == null) {
            this.sampleRateBox.addItem(SampleRateOption.LIKE_SOURCE);
            this.sampleRateBox.setSelectedIndex(0);
            this.sampleRateBox.setEnabled(false);
            return;
        }
        // Keeps the codec's order and drops duplicates; an empty list fails with
        // IllegalStateException.
        Set<Integer> suppSampleRates = new LinkedHashSet<>(ArrayUtils.toList(codec.getSupportedSampleRates()));
        Preconditions.checkState(suppSampleRates != null && suppSampleRates.size() > 0, "No supported sample rates for " + codec);

        Set<Object> insertedSampleRates = new HashSet<>();
        // LIKE_SOURCE is offered only when every value in the source info's tags is among the
        // supported rates.
        if (Sets.intersection(owner.sourceInfo.getTags(), suppSampleRates).size() == owner.sourceInfo.getTags().size()) {
            this.sampleRateBox.addItem(SampleRateOption.LIKE_SOURCE);
            insertedSampleRates.add(SampleRateOption.LIKE_SOURCE);
        }
        for (int d : suppSampleRates) {
            SampleRateOption option = new SampleRateOption(d);
            this.sampleRateBox.addItem(option);
            insertedSampleRates.add(option);
        }
        // Picks the preferred rate if listed, else 48000 if supported, else the first item; e.g.
        // supported 44100 and 48000 with 96000 preferred selects 48000.
        if (preferredSampleRate != null && insertedSampleRates.contains(preferredSampleRate)) {
            this.sampleRateBox.setSelectedItem(preferredSampleRate);
        } else if (suppSampleRates.contains(DEFAULT_SAMPLE_RATE)) {
            this.sampleRateBox.setSelectedItem(new SampleRateOption(DEFAULT_SAMPLE_RATE));
        } else {
            this.sampleRateBox.setSelectedIndex(0);
        }
        this.sampleRateBox.setEnabled(true);
    }


}
