/*
 * A modal dialog that edits one FcpXmlOptions object for the export action. layoutContent builds
 * an event-name field, a marker-handling combo box and checkboxes. Each control starts from the
 * DataStore passed in and writes straight into options, or into the action's openAfterExport,
 * through a listener as soon as it changes. onOk writes those choices back to the store before the
 * base dialog handling runs. getResult then hands the same options object to the caller.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.storage.DataStore;
import de.lanteno.media.components.metadata.fcpxml.FcpXmlOptions;
import de.lanteno.media.components.metadata.fcpxml.MarkerHandling;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class ExportOptionsDialog extends BaseDialog {
    /**
     * Created together with the dialog and changed in place by every control listener; the action
     * receives this exact instance as the dialog result.
     */
    FcpXmlOptions options = new FcpXmlOptions();
    final DataStore preferences;
    final ExportFcpXmlAction2 action;

    ExportOptionsDialog(final ExportFcpXmlAction2 exportFcpXmlAction, final Window window, final String title, //
            final Dialog.ModalityType modal, final DialogOption[] dialogOptions, final DataStore preferences) {
        super(window, title, modal, dialogOptions);
        this.action = exportFcpXmlAction;
        this.preferences = preferences;
    }


    @Override
    protected void layoutContent(final Container contentPane) {
        contentPane.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(7)));

        // One constraint object is reused for every label: right aligned, on a new row, spanning
        // two cells. This is why the checkboxes below skip two cells to line up with the fields.
        CC labelCC = UI.rightAlignConstraints().newline().span(2);

        contentPane.add(UI.createFieldLabel(Resources.getString("ExportFcpXXmlDialog.Lables.EventName")), labelCC);
        JTextField field = new JTextField();
        // The field starts from whatever eventName a fresh FcpXmlOptions holds, not from
        // preferences; onOk never stores the event name.
        field.setText(options.eventName);
        field.getDocument().addDocumentListener(new EventNameListener(this, field));
        contentPane.add(field, new CC().span().growX());

        contentPane.add(UI.createFieldLabel(Resources.getString("ExportFcpXXmlDialog.Lables.MarkerHandling")), labelCC);
        final JComboBox markerHandlingCombo = new JComboBox(MarkerHandling.values());
        // valueOf needs the stored string to name a MarkerHandling constant. The action registers
        // a default for this same key before the dialog opens.
        options.markerHandling = MarkerHandling.valueOf(preferences.getString("markerHandling"));
        markerHandlingCombo.setSelectedItem(options.markerHandling);
        markerHandlingCombo
                .setRenderer(ListRenderers.create((m) -> Resources.getString("ExportFcpXXmlDialog.MarkerHandling." + m)));
        // Only SELECTED events are used, because a combo box change also fires DESELECTED for the
        // previously chosen item.
        markerHandlingCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                options.markerHandling = (MarkerHandling) event.getItem();
            }
        });
        contentPane.add(markerHandlingCombo, new CC().span().growX());

        JCheckBox includeSubclips = new JCheckBox(Resources.getString("ExportFcpXXmlDialog.Lables.IncludeSubclips"));
        options.includeSubclips = preferences.getBoolean("includeSubclips");
        includeSubclips.setSelected(options.includeSubclips);
        includeSubclips.addItemListener(event -> {
            // Reads isSelected rather than the event's state, so the option matches what the box
            // shows.
            options.includeSubclips = includeSubclips.isSelected();
        });

        contentPane.add(includeSubclips, new CC().newline().skip(2).span().gapTop(String.valueOf(10)));

        JCheckBox copyAssets = new JCheckBox(Resources.getString("ExportFcpXXmlDialog.Lables.CopyAssets"));
        options.copyAssets = preferences.getBoolean("copyAssets");
        copyAssets.setSelected(options.copyAssets);
        copyAssets.addItemListener(event -> {
            options.copyAssets = copyAssets.isSelected();
        });

        contentPane.add(copyAssets, new CC().newline().skip(2).span());

        // A temporary-file export is always opened, so this checkbox is left out and
        // action.openAfterExport keeps its previous value.
        if (!action.useTempFile) {
            JCheckBox openAfterExport = new JCheckBox(Resources.getString("ExportFcpXXmlDialog.Lables.OpenAfterExport"));
            action.openAfterExport = preferences.getBoolean("openAfterExport");
            openAfterExport.setSelected(action.openAfterExport);
            openAfterExport.addItemListener(event -> {
                action.openAfterExport = openAfterExport.isSelected();
            });

            contentPane.add(openAfterExport, new CC().newline().skip(2).span());
        }
    }

    protected FcpXmlOptions getOptions() {
        return options;
    }

    @Override
    protected void onOk() {
        // Stored only on OK. On cancel the listeners have already changed the options object, but
        // the stored settings stay as they were.
        preferences.putString("markerHandling", options.markerHandling.toString());
        preferences.putBoolean("includeSubclips", options.includeSubclips);
        preferences.putBoolean("copyAssets", options.copyAssets);
        // Stored even when its checkbox was hidden; in that case it writes back the action's
        // current value.
        preferences.putBoolean("openAfterExport", action.openAfterExport);
        // Base OK handling runs only after all four values have been stored.
        super.onOk();
    }


    @Override
    protected Object getResult() {
        // Returns the live options object, which ExportFcpXmlAction2 casts to FcpXmlOptions.
        return getOptions();
    }

}
