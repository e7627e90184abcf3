/*
 * Lays out a file-settings section and a metadata section on one MigLayout panel, each control
 * editing the DisplayActions object passed to the constructor. Which rows appear depends on that
 * object at build time. The streamable checkbox appears only when video is copied. The handles
 * spinner appears only when the handles mode is not NONE. The OVERRIDE timecode choice is offered
 * only when a source exists. The start-timecode label and field are visible only while OVERRIDE is
 * selected, and the timecode typed there is copied into the settings when OVERRIDE is chosen and
 * again in onOk.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.TimestampMode;
import de.lanteno.media.widgets.TimecodeField;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container and metadata settings dialog. Each control writes into DisplayActions
 * immediately and calls notifyChanged. okPressed additionally commits the typed start timecode.
 */
public class ContainerSettingsDialog extends ButtonDialog<Void> {

    private static final Logger log = LoggerFactory.getLogger(AudioSettingsDialog.class);

    private DisplayActions settings;
    private JCheckBox streamableCheckBox;
    private JCheckBox timestampsCheckBox;
    private JComboBox<TimestampMode> timecodeBox;
    private TimecodeField startTimecode;
    /**
     * Start-timecode label and field, shown only while OVERRIDE is selected.
     */
    private JComponent[] timecodeComponents;

    @Inject
    public ContainerSettingsDialog(Window owner, DisplayActions settings) {
        super(owner, Resources.getText("TranscodingDialog.ContainerSettings.Title"), ButtonType.OK_BUTTON);
        this.settings = settings;
    }

    @Override
    protected void buildContent(Container mainPanel) {
        JPanel dialogPanel = new JPanel(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(10)));

        mainPanel.setLayout(new BorderLayout());

        mainPanel.add(dialogPanel, BorderLayout.CENTER);

        dialogPanel.add(new JLabel(Resources.getText("TranscodingDialog.ContainerSettings.Labels.FileSettings")),
                new CC().wrap(String.valueOf(LayoutConstants.GAP_Y + 1)).span());
        dialogPanel.add(new JSeparator(), new CC().wrap().span().growX().gapBottom(String.valueOf(LayoutConstants.PANEL_GAP)));

        CC leftLabelBaseline = UI.rightAlignConstraints().span(2);
        CC leftLabelNewline = UI.rightAlignConstraints().span(2).newline();
        CC checkBaseline = new CC().span().minHeight(LayoutConstants.ICON_SIZE_STRING);

        // When video is not copied this row is skipped and streamableCheckBox stays null.
        if (settings.getCopyOptions().isCopyVideo()) {
            dialogPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.ContainerSettings.Labels.Streamability")), leftLabelBaseline);
            streamableCheckBox = new JCheckBox(Resources.getText("TranscodingDialog.ContainerSettings.Labels.CreateStreamableFile"));
            streamableCheckBox.setSelected(settings.isStreamable());
            streamableCheckBox.addItemListener(e -> {
                settings.setStreamable(streamableCheckBox.isSelected());
                settings.notifyChanged(this);
            });
            dialogPanel.add(streamableCheckBox, checkBaseline);
        }

        dialogPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.ContainerSettings.Labels.FileTimestamps")), leftLabelNewline);
        timestampsCheckBox = new JCheckBox(Resources.getText("TranscodingDialog.ContainerSettings.Labels.KeepTimestamps"));
        timestampsCheckBox.setSelected(settings.isKeepTimestamps());
        timestampsCheckBox.addItemListener(e -> {
            settings.setKeepTimestamps(timestampsCheckBox.isSelected());
            settings.notifyChanged(this);
        });
        dialogPanel.add(timestampsCheckBox, checkBaseline);

        // Handles are edited in whole seconds from 0 upward.
        if (settings.getHandlesMode() != LimitMode.NONE) {
            dialogPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.ContainerSettings.Labels.Handles")), leftLabelNewline);
            SpinnerNumberModel model = new SpinnerNumberModel();
            model.setMinimum(0);
            model.setMaximum(Integer.MAX_VALUE);
            TimeValue handles = settings.getHandles();
            // A stored value is truncated by the int cast, so 2.7 s shows as 2; without one the
            // model keeps its default of 0.
            if (handles != null) {
                model.setValue((int) handles.getSeconds());
            }
            JSpinner handlesSpinner = new JSpinner(model);
            TextComponents.useDecimalEditor(handlesSpinner);
            handlesSpinner.addChangeListener(e -> {
                double newValue = model.getNumber().doubleValue();
                // Zero clears handles to null instead of storing a zero duration; any other value,
                // say 5, becomes TimeValue.fromSeconds(5.0).
                if (newValue == 0) {
                    settings.setHandles((TimeValue) null);
                } else {
                    settings.setHandles(TimeValue.fromSeconds(newValue));
                }
                settings.notifyChanged(this);
            });
            dialogPanel.add(handlesSpinner, "span, split");
            dialogPanel.add(new JLabel(Resources.getText("TranscodingDialog.ContainerSettings.Labels.HandlesSpinner")), "span, wrap");
        }

        dialogPanel.add(new JLabel(Resources.getText("TranscodingDialog.ContainerSettings.Labels.MetadataSettings")),
                new CC().wrap(String.valueOf(LayoutConstants.GAP_Y + 1)).span().gapTop(String.valueOf(LayoutConstants.PANEL_GAP + 10)));
        dialogPanel.add(new JSeparator(), new CC().wrap().span().growX().gapBottom(String.valueOf(LayoutConstants.PANEL_GAP)));

        dialogPanel.add(UI.createFieldLabel(Resources.getText("TranscodingDialog.ContainerSettings.Label.Timecode")), leftLabelNewline);
        timecodeBox = new JComboBox<TimestampMode>(new SelectableListModel<>(TimestampMode.values()));
        // Without a source, OVERRIDE is removed from the choices.
        if (settings.getSource() == null) {
            timecodeBox.removeItem(TimestampMode.OVERRIDE);
        }
        ComboBoxSupport.setLabelFunction(timecodeBox, item -> {
            if (item != null) {
                return Resources.getText("TranscodingDialog.ContainerSettings.TimecodeComboBox." + item.name());
            }
            return null;
        });
        // Choosing OVERRIDE also copies the field's current timecode into settings; the label and
        // field are then shown or hidden and the panel is invalidated so the layout is redone.
        timecodeBox.addActionListener(e -> {
            TimestampMode timecodeMode = (TimestampMode) timecodeBox.getSelectedItem();
            settings.setTimecodeMode(timecodeMode);
            if (timecodeMode == TimestampMode.OVERRIDE) {
                settings.setTimecode(startTimecode.getValue());
            }
            settings.notifyChanged(this);
            ComponentUtils.setVisibleAll(timecodeMode == TimestampMode.OVERRIDE, timecodeComponents);
            mainPanel.invalidate();
        });
        dialogPanel.add(timecodeBox, "span, split, hmin " + LayoutConstants.ICON_SIZE_STRING);
        JLabel startTimecodeLabel = UI.createFieldLabel(Resources.getText("TranscodingDialog.ContainerSettings.Label.StartTimecode"));
        // hidemode 0 keeps the space of the hidden label and field so the row does not reflow.
        dialogPanel.add(startTimecodeLabel, "hidemode 0");

        // Created before the stored mode is selected below, because the action listener reads
        // startTimecode when OVERRIDE is chosen.
        startTimecode = new TimecodeField(settings.getTimecode(), settings.getFrameSize(), false);
        dialogPanel.add(startTimecode, "hidemode 0");


        timecodeComponents = new JComponent[] {startTimecodeLabel, startTimecode};

        // Visibility is set from the stored mode first; selecting that mode then runs the action
        // listener, which writes the mode back and notifies.
        ComponentUtils.setVisibleAll(settings.getTimecodeMode() == TimestampMode.OVERRIDE, timecodeComponents);
        timecodeBox.setSelectedItem(settings.getTimecodeMode());

        dialogPanel.add(UI.createFieldLabel(Resources.getText("Media.XMP")), leftLabelNewline);
        // The label text depends on whether audio is copied; the box reads and writes the
        // settings' chapters flag.
        JCheckBox xmpDescriptionCheckBox = new JCheckBox(Resources.formatText("TranscodingDialog.ContainerSettings.Labels.IncludeXMPDescription", !settings.getCopyOptions().isCopyAudio() ? 1 : 0));
        xmpDescriptionCheckBox.setSelected(settings.isChapters());
        xmpDescriptionCheckBox.addItemListener(e -> {
            settings.setChapters(xmpDescriptionCheckBox.isSelected());
            settings.notifyChanged(this);
        });
        dialogPanel.add(xmpDescriptionCheckBox, checkBaseline);
    }

    @Override
    protected void onOk() {

        // Typing a timecode does not trigger the combo's listener, so the field's value is
        // committed here when OVERRIDE is selected, before super.onOk runs.
        if (timecodeBox.getSelectedItem() == TimestampMode.OVERRIDE) {
            settings.setTimecode(startTimecode.getValue());
            settings.notifyChanged(this);
        }

        super.onOk();
    }

}
