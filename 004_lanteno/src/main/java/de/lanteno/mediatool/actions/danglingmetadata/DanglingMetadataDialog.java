/*
 * Modal options dialog shown before the dangling-metadata search. A header names the project using
 * the settings' title. A single checkbox is bound to the settings' delete-disconnected property,
 * so toggling it changes the settings object directly. The dialog result is the ExportOptions
 * built from those settings.
 */
package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.RoundedBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javafx.beans.property.Property;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DanglingMetadataDialog extends ButtonDialog<ExportOptions> {
    private final DanglingMetadataSettings settings;

    @Inject
    public DanglingMetadataDialog(Window parent, DanglingMetadataSettings settings) {
        // Application-modal, so the caller is blocked until OK or Cancel is chosen.
        super(parent,
                Resources.getText("FindDanglingMetadataDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON,
                ButtonType.SHORT_MESSAGE);
        this.settings = settings;
    }

    @Override
    protected void buildContent(Container contentPane) {
        contentPane.setLayout(new BorderLayout());


        // Header strip on the dark theme background, holding the localized label with the project
        // name embedded as linked HTML.
        JPanel labelPanel = new JPanel(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(10)));
        labelPanel.setBackground(ThemeConstants.DARK_GRAY);
        JLabel label = new JLabel(
                UI.toLinkedHtml(Resources.formatText("FindDanglingMetadataDialog.Label",
                        settings.getTitle())));
        // Minimum height and width are scaled through DpiScaler and LayoutConstants, so the label
        // keeps its size on high-DPI screens.
        labelPanel.add(label, "skip 1, span 8, ay center, ax center, hmin " + DpiScaler.scale(60) + ", wmin " + LayoutConstants.spanWidth(8));
        labelPanel.setBorder(new RoundedBorder(1, true));
        contentPane.add(labelPanel, BorderLayout.NORTH);

        JCheckBox deleteMetadata = new JCheckBox(Resources.getText("FindDanglingMetadataDialog.DeleteDisconnected"));

        // The raw Property cast is what lets the BooleanProperty be passed to the binding helper.
        // The binding is the only link between the checkbox and the settings object.
        Bindings2.toggleSelectedBinding(deleteMetadata, (Property) settings.deleteDisconnectedProperty());

        JPanel optionsPanel = new JPanel();
        contentPane.add(optionsPanel, BorderLayout.CENTER);
        // The form builder fills optionsPanel with one labelled row that holds the checkbox.
        FormBuilder.create()
                .withBorder(true)
                .layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .container(optionsPanel)
                .resources(Resources.getFactory())
                .addRow("FindDanglingMetadataDialog.Options", deleteMetadata)
                .build();
    }

    /**
     * createOptions also stores the current checkbox value in the preferences, so each call
     * persists it.
     */
    protected ExportOptions getOptions() {
        return settings.createOptions();
    }

    @Override
    protected ExportOptions resultValue() {
        return getOptions();
    }
}
